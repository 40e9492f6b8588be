/**
 * Builds quest records from raw int data and registers each with GameEngine. A type 0 quest looks
 * up its story by id and attaches a StoryProgress with one length per story chunk. A type 1 quest
 * copies five values. markFinished sets a flag bit and raises GameEngine.questsChanged, and
 * release drops the attached progress.
 */
final class QuestState {
    int type;
    int questFlags;
    int[] questData;
    StoryProgress progress;

    /**
     * The quest is passed to GameEngine.addQuest even when the story lookup fails or the type is
     * neither 0 nor 1; questData stays null for other types.
     */
    public static QuestState create(int type, int[] data) {
        int storyIndex;
        QuestState quest;
        (quest = new QuestState()).type = type;
        switch(quest.type) {
            case 0:
                quest.questData = new int[2];
                // A type 0 quest needs at least 2 entries in data.
                quest.questData[0] = data[0];
                quest.questData[1] = data[1];
                quest.progress = new StoryProgress();
                StoryProgress progress = quest.progress;
                int storyId = quest.questData[0];
                int index = 0;

                // Linear search of GameEngine.storyIds where the first match wins; storyIndex ends
                // as -1 when the id is absent.
                while(true) {
                    if(index >= GameEngine.storyIds.length) {
                        storyIndex = -1;
                        break;
                    }

                    if(GameEngine.storyIds[index] == storyId) {
                        progress.storyId = storyId;
                        storyIndex = index;
                        break;
                    }

                    ++index;
                }

                if(storyIndex >= 0) {
                    progress.variant = quest.questData[1];
                    progress.step = -1;
                    progress.finished = false;
                    byte[][] chunks = GameEngine.storyData[storyIndex];
                    progress.lengths = new int[chunks.length];

                    // Each length comes from a chunk's last two bytes; for example, 0x2C then 0x01
                    // gives 44 + 256 = 300.
                    for(int chunkIndex = 0; chunkIndex < chunks.length; ++chunkIndex) {
                        byte[] chunk = chunks[chunkIndex];
                        // little-endian 16-bit value in the last two bytes
                        progress.lengths[chunkIndex] = (chunk[chunk.length - 2] & 255) + ((chunk[chunk.length - 1] & 255) << 8);
                    }

                    progress.storyIndex = storyIndex;
                    quest.progress.step = 0;
                    quest.progress.counter = 0;
                } else {
                    // When the story is not found, the quest keeps no progress but is still
                    // registered below.
                    quest.progress = null;
            new StringBuffer().append("create Story: ").append(quest.questData[0]).append("  failed !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                }
                break;
            case 1:
                // Only a subtype of 0 in data[1] fills questData; any other value leaves it null.
                switch(data[1]) {
                    case 0:
                        quest.questData = new int[5];
                        // A type 1 quest needs at least 5 entries in data.
                        System.arraycopy(data, 0, quest.questData, 0, 5);
                        break;
                    default:
                        break;
                }
                break;
        }

        GameEngine.addQuest(quest);
        return quest;
    }

    /**
     * Sets bit 15; repeated calls keep the same flags but raise questsChanged again.
     */
    public final void markFinished() {
        this.questFlags |= 0x8000;
        GameEngine.questsChanged = true;
    }

    /**
     * Clearing the reference after release means a second call does nothing.
     */
    public final void release() {
        if(this.progress != null) {
            this.progress.release();
            this.progress = null;
        }

    }
}
