/**
 * Shows short text above a map object, using fixed-point coordinates scaled by 256. create places
 * the popup at its owner's position plus Offsets.offset. advance moves it by Offsets.minOffset
 * each step until its age passes its lifetime, then clears the owner's popup link. Popups must
 * call addToPool each frame before drawAll, because drawAll draws each pooled entry over a
 * translucent box and then empties the pool.
 */
final class TextPopup {
    int posX;
    private int posY;
    private int screenX;
    private Map owner = null;
    private ScreenLayout font = null;
    private int lifetime = 0;
    private int age = 0;
    private String text;
    private int color;
    private static int poolCount = 0;
    private static TextPopup[] pool = new TextPopup[20];

    /**
     * Returns null for null text; owner must be non-null because its position is read.
     */
    static TextPopup create(Map owner, boolean flag, String text, int lifetime, int color) {
        if(text == null) {
            return null;
        } else {
            TextPopup popup = new TextPopup();
            popup.owner = owner;
            popup.font = GameEngine.fonts[1];
            popup.text = text;
            popup.lifetime = lifetime;
            popup.posX = owner.posX;
            popup.posY = owner.posY + Offsets.offset;
            popup.color = color;
            return popup;
        }
    }

    /**
     * Delegates with color 0.
     */
    static TextPopup create(Map owner, ScreenLayout layout, boolean flag, String text, int lifetime) {
        return create(owner, true, text, lifetime, 0);
    }

    /**
     * Once 20 popups are pooled, later ones are dropped for that frame.
     */
    final void addToPool() {
        if(poolCount < 20) {
            pool[poolCount++] = this;
        }

    }

    /**
     * When age exceeds lifetime, age is clamped to lifetime and both links between popup and owner
     * are cut.
     */
    final void advance() {
        ++this.age;
        if(this.age > this.lifetime) {
            this.age = this.lifetime;
            this.owner.popup = null;
            this.owner = null;
        } else {
            this.posY += Offsets.minOffset;
        }

    }

    /**
     * A horizontal clamp example: with text width 100 and screenX 30, 30 - 50 < 0, so screenX
     * becomes 50.
     */
    public static void drawAll() {
        for(int index = 0; index < poolCount; ++index) {
            if(pool[index] != null) {
                TextPopup popup = pool[index];
                // Shifting by 8 turns fixed-point into pixels; 25600 gives 100 before the view
                // offset.
                popup.screenX = popup.posX >> 8;
                popup.screenX -= Utils.getViewX(2);
                int y = (popup.posY >> 8) - Utils.getViewY(2);
                popup.font.measureText(popup.text);
                int width = ScreenLayout.getTextWidth();
                int height = ScreenLayout.getTextHeight();
                // keep the text inside the 432 pixel wide screen
                if(popup.screenX - width / 2 < 0) {
                    popup.screenX = width / 2;
                }

                if(popup.screenX + width / 2 > 432) {
                    popup.screenX = 432 - width / 2;
                }

                // Pads the background by 3 pixels on each side horizontally and 2 vertically.
                width += 6;
                height += 4;
                // Alpha 0x66 over black.
                GameEngine.setColor(0x66000000);
                GameEngine.fillRect(GameEngine.graphics, popup.screenX - width / 2, y - height / 2, width, height);
                // The font comes from the shared GameEngine.fonts array, so its color is restored
                // after drawing.
                int previousColor = popup.font.getColor();
                popup.font.setColor(popup.color);
                popup.font.drawText(GameEngine.graphics, popup.text, popup.screenX, y, 3);
                popup.font.setColor(previousColor);
            }
        }

        // Only the count resets, so later addToPool calls overwrite old slots.
        poolCount = 0;
    }
}
