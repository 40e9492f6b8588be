/**
 * Runs one script command per call. A command executes only when runMode is non-negative or the
 * state matches the depth.
 * As a story's runner (Story.runner) it runs each frame the commands of its current step, the chunk
 * Game.storyScripts[slot][step]. The last two bytes of a chunk (its lengths entry) give the byte
 * count of the step's checks; when every check passed, the step's actions after them run and the
 * runner moves on to the next step. After the last step it is done.
 */
public final class StoryRunner {

	 // the story id
	 public int id;


	 // the story's entry, and its Game.storySlots index
	 public int kind;

	 public int stateCount;


	 public int checkCount = 0;


	 // the current step: -1 while the story is made, -2 once it is released
	 public short step;


	 public boolean checkPassed;

	 // per step, the byte count of its checks
	 public int[] lengths;

	 // the index of the story's code in Game.storyScripts
	 public int slot = -1;

	 // set after the last step
	 boolean done = false;

	 // 0 runs every command given (ScriptRunner's executor); -1 runs one only when its state matches
	 // the depth.
	 int runMode = -1;

	 public final void reset() {
		this.step = -2;
		this.lengths = null;
	}

	/** Runs the current step: its checks, then, when all passed, its actions and the next step. */
	final void update() {
		byte[] code = Game.storyScripts[this.slot][this.step];
		this.checkPassed = true;
		this.checkCount = 0;
		for(int pos = 0; pos < code.length - 2; ) {
			if(pos == this.lengths[this.step] && !this.checkPassed) {
				return;
			}
			pos += execute(code[pos] & 255, code, pos + 1, this.step, this.step);
		}
		if(++this.step == this.lengths.length) {
			this.done = true;
		}
	}

	/**
	 * Returns the command's byte length whether or not it ran, so callers can always advance past
	 * it.
	 */
	final int execute(int opcode, byte[] code, int pos, int state, int depth) {
		int length = Game.commandLength(opcode);
		if(this.runMode >= 0 || state == depth) {

			switch(opcode) {

			case 100:
				Game.readMessage(code, pos, false);
				break;


			case 101: {
				int[] request = new int[5];
				request[0] = this.kind;
				request[1] = 0;
				request[2] = this.id;
				// Byte arguments are zero-extended, so they range from 0 to 255.
				request[3] = code[pos] & 255;
				pos++;
				request[4] = code[pos] & 255;

				Game.queueRequest(request);
				break;
			}


			case 102: {
				short unitId = (short)(code[pos] & 255);
				pos++;
				// Script words are little-endian, low byte first, and sign-extended by the short
				// cast.
				short spriteId = (short)((code[pos] & 255) + ((code[pos + 1] & 255) << 8));


				if(unitId == Game.playerId) {
					Sprite sprite = Game.findSprite(spriteId);
					// The check fails when the sprite is missing or in state 3 or 6. It also fails
					// for any unit other than the player.
					if(sprite == null || sprite.state == 3 || sprite.state == 6) {
						this.checkPassed = false;
					}
				} else {
					this.checkPassed = false;
				}
				break;
			}

			case 104:
				Game.storySlots[this.kind] = this;
				break;


			case 109: {
				short scriptId = (short)((code[pos] & 255) + ((code[pos + 1] & 255) << 8));


				// Creates the shared script runner on first use and closes a visible dialog before
				// the new script starts.
				if(Game.activeScript == null) {
					if(Game.activeCell != null && Game.activeCell.isVisible()) {
						Game.activeCell.reset();
						Game.activeCell = null;
					}

					Game.activeScript = new ScriptRunner();
				}

				int index;
				// A new script is loaded only while none is running. Unknown or negative ids are
				// ignored.
				if(!Game.activeScript.isRunning() && scriptId >= 0 && (index = ScriptRunner.indexOfId(scriptId)) >= 0) {
					Game.activeScript.loadScript(index, null);
					Game.activeScript.restart();
				}
				break;
			}


			case 110:

			case 116: {
				short itemType = (short)((code[pos] & 255) + ((code[pos + 1] & 255) << 8));
				pos += 2;
				short value = (short)(code[pos] & 255);
				pos++;
				short nameId = (short)((code[pos] & 255) + ((code[pos + 1] & 255) << 8));
				pos += 2;
				short itemID = -1;

				// Only opcode 116 carries the trailing item id. For 110 it stays -1, which skips
				// the item request.
				if(opcode == 116) {
					itemID = (short)((code[pos] & 255) + ((code[pos + 1] & 255) << 8));
				}

				if(PlayerUnit.itemCounts[itemType] < value) {
					this.checkPassed = false;
				} else if(itemID >= 0 && Game.isItemOwned(itemID)) {
					int[] request = new int[5];
					request[0] = this.kind;
					request[1] = 0;
					request[2] = this.id;
					request[3] = (short)Game.playerId;
					request[4] = itemID;

					Game.queueRequest(request);
				}

				// Kind 1 may show up to 6 progress lines, other kinds up to 3. Each check advances
				// checkCount even after the limit is reached.
				int maxLines = 3;
				if(this.kind == 1) {
					maxLines = 6;
				}

				if(Game.itemLines != null && this.checkCount < maxLines) {
					try {
						Game.itemLines[this.checkCount] = Game.getString(nameId) + ' ' + PlayerUnit.itemCounts[itemType] + "/" + value;
						if(PlayerUnit.itemCounts[itemType] >= value) {
							Game.itemLinesTimer = 20;
						} else {
							Game.itemLinesTimer = -1;
						}
					} catch(Exception e) {
						new StringBuffer().append(" Get String failed !!!!!!!! in CCMD_S_CHECK_ITEM_NUM").append(e.toString());
					}
				}

				++this.checkCount;
				break;
			}


			case 112: {
				short messageId = (short)((code[pos] & 255) + ((code[pos + 1] & 255) << 8));
				pos += 2;
				short argId = (short)((code[pos] & 255) + ((code[pos + 1] & 255) << 8));

				String arg = null;
				if(argId > 0) {
					arg = Game.getString(argId);
				}

				if(messageId >= 0) {
					// Message ids are offset by 202 into the text table.
					Game.showText(Game.getString(messageId + 202), arg);
				}
				break;
			}

			case 113: {
				// The first two argument bytes are skipped.
				pos += 2;
				short flagId = (short)((code[pos] & 255) + ((code[pos + 1] & 255) << 8));
				pos += 2;

				int value = code[pos] & 255;
				if(flagId >= 0) {
					Game.setFlag(flagId, value);
				}

				// Setting flags 7 to 11 also counts as an event, even when the value does not
				// change.
				if(flagId >= 7 && flagId <= 11) {
					++Game.eventCount;
				}
				break;
			}

			case 114: {
				short spriteId = (short)((code[pos] & 255) + ((code[pos + 1] & 255) << 8));
				pos += 2;
				int value = code[pos] & 255;
				pos++;
				int dir = code[pos] & 255;
				Sprite sprite = Game.findSprite(spriteId);
				if(sprite != null) {
					Game.setSpriteState(sprite, value, dir);
				}
				break;
			}

			case 119:
				Game.readEvent(code, pos, false);
				break;

			case 121: {
				short x = (short)((code[pos] & 255) + ((code[pos + 1] & 255) << 8));
				pos += 2;
				short y = (short)((code[pos] & 255) + ((code[pos + 1] & 255) << 8));


				Game.scene.jumpTo(x, y);
				break;
			}


			case 122:
				Game.scene.clearOverlay();
				break;

			case 127: {
				short waypointId = (short)((code[pos] & 255) + ((code[pos + 1] & 255) << 8));

				Game.scene.jumpToWaypoint(waypointId);
				break;
			}


			default:
				break;

			}
		}

		return length;
	}
}
