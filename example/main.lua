-- A storybook's log of one reader: the language, the tale's page, a quiz and a play.
local library = require "plugin.library"

library.init(function(event)
	print("plugin event: " .. tostring(event.name))
end)

library.LanguageLog("en")
library.TaleLog("The Three Little Pigs, page 4")
library.QuizLog("Who built the brick house? the third pig, right, at ")
library.PlayLog("Read along: The Three Little Pigs, at ")

print("hasExtraData: " .. hasExtraData())
print("sayFreeSpace: " .. sayFreeSpace())
print("callThisApp: " .. callThisApp())
deleteTempDirectory()
