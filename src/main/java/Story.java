final class Story
{
    int type;

    int flags;

    int[] data;

    StoryRunner runner;

    /**
     * Builds a story from values and always registers it with Game, even when no script slot
     * matches.
     */
    public static Story create(int type, int[] values)
    {
			Story result = new Story();
			// The type is stored before the switch dispatches on it.
			switch (result.type = type)
			{
	    		case 0:
					result.data = new int[2];
				    result.data[0] = values[0];
				    result.data[1] = values[1];
				    // For type 0, values[0] is matched against Game.storyIds and values[1] becomes
				    // the runner's entry point.
				    result.runner = new StoryRunner();
				    // find the script slot registered for this story id
				    int slot = -1;
				    for (int n = 0; n < Game.storyIds.length; n++)
				    {
						if (Game.storyIds[n] == result.data[0])
						{
						    result.runner.id = result.data[0];
						    slot = n;
						    break;
						}
				    }
				    // With no matching slot the runner is dropped and stays null, so callers
				    // must check for it.
				    if (slot >= 0)
				    {
						result.runner.kind = result.data[1];
						// The step stays at -1 until every script length is read, then it is set
						// to 0.
						result.runner.step = -1;
						result.runner.done = false;
						byte[][] scripts = Game.storyScripts[slot];
						result.runner.lengths = new int[scripts.length];
						for (int s = 0; s < scripts.length; s++)
						{
						    byte[] script = scripts[s];
						    // little-endian 16-bit value in the last two bytes of each script
						    result.runner.lengths[s] = (script[script.length - 2] & 0xff) + ((script[script.length - 1] & 0xff) << 8);
						}
						// Slot, step and line counter are set only after the lengths array is
						// complete.
						result.runner.slot = slot;
						result.runner.step = 0;
						result.runner.checkCount = 0;
				    }
				    else
				    {
						result.runner = null;
						new StringBuffer().append("create Story: ").append(result.data[0]).append("  failed !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				    }
				    break;
				case 1:
					// For type 1 only a values[1] of 0 copies data, and values must then hold at
					// least five entries.
					switch (values[1])
					{
					    case 0:
					        result.data = new int[5];
					        System.arraycopy(values, 0, result.data, 0, 5);
					        break;
					    default:
					    	break;
					}
				// Case 1 falls through into the default, which does nothing.
				default:
		    }
		    Game.addStory(result);
		    return result;
    }

    public final void markDone()
    {
		// Bit 0x8000 marks the story done, and Game.dirty is raised so the change is picked up.
		flags |= 0x8000;
		Game.dirty = true;
    }

    /**
     * Resets the script runner before dropping it; calling this twice is harmless because of the
     * null check.
     */
    public final void release()
    {
		if (runner != null)
		{
		    runner.reset();
		    runner = null;
		}
    }
}
