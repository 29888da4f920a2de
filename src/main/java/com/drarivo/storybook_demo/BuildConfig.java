package com.drarivo.storybook_demo;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
