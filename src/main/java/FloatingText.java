/*
 * Manages short-lived text labels tied to a sprite, each drawn centred over a translucent box. A
 * label is made with create or createWithFont, advanced by tick, and queued for one frame by
 * register. drawAll draws the queued labels and then empties the queue, so a label must be
 * registered again each frame to stay visible. Once tick runs past maxLife, the label clears its
 * owner's overlay and drops the owner.
 */
import javax.microedition.lcdui.Graphics;

final class FloatingText {
    int posX;
    private int posY;
    private int screenX;
    private Sprite owner = null;
    private Font font = null;
    private int maxLife = 0;
    private int life = 0;
    private String text;
    private int color;
    private static int count = 0;
    private static FloatingText[] pool = new FloatingText[20];

    static FloatingText create(Sprite owner, boolean flag, String text, int maxLife, int color) {
        // A null text yields null, which createWithFont checks before setting the font.
        if (text == null) return null;
        FloatingText ft = new FloatingText();
        ft.owner = owner;
        ft.font = Game.sheets[1];
        ft.text = text;
        ft.maxLife = maxLife;
        // positions are fixed-point with 8 fractional bits; start 120 units above the owner
        ft.posX = owner.posX;
        ft.posY = owner.posY - 0x7800;
        ft.color = color;
        return ft;
    }

    static FloatingText createWithFont(Sprite owner, Font font, boolean flag, String text, int maxLife) {
        FloatingText ft = FloatingText.create(owner, true, text, maxLife, 0);
        if (ft != null) ft.font = font;
        return ft;
    }

    final void register() {
        // Once all 20 slots are filled, further labels are dropped for this frame.
        if (FloatingText.count < 20) {
            FloatingText.pool[FloatingText.count++] = this;
        }
    }

    final void tick() {
        this.life++;
        if (this.life > this.maxLife) {
            this.life = this.maxLife;
            this.owner.overlay = null;
            this.owner = null;
            return;
        }
        // baseOffset is -512, which is two pixels upward per tick at 8 fractional bits.
        this.posY += Offsets.baseOffset;
    }

    public static void drawAll() {
        for (int index = 0; index < FloatingText.count; ++index) {
            if (FloatingText.pool[index] == null) continue;
            FloatingText ft = FloatingText.pool[index];
            // Shifting right by 8 turns fixed point into pixels. For example, posX 0x19000 gives
            // 400 before the camera offset is taken off.
            ft.screenX = (ft.posX >> 8) - Animation.cameraX(2);
            int screenY = (ft.posY >> 8) - Animation.cameraY(2);
            ft.font.measure(ft.text);
            int boxWidth = Font.measuredWidth() + 12;
            int boxHeight = Font.measuredHeight();

            // Keeps the box within an 800-pixel width. For example, a text 100 wide gives boxWidth
            // 112, so a screenX of 30 becomes 56.
            if (ft.screenX - boxWidth / 2 < 0) {
                ft.screenX = boxWidth / 2;
            }
            if (ft.screenX + boxWidth / 2 > 800) {
                ft.screenX = 800 - boxWidth / 2;
            }
            // Padding is added after clamping, so the drawn box can reach 3 pixels past the screen
            // edge.
            boxWidth += 6;
            boxHeight += 4;

            // translucent box behind the text
            Game.setColor(0x66000000);
            Game.fillRect(Game.graphics, ft.screenX - boxWidth / 2, screenY - boxHeight / 2, boxWidth, boxHeight);

            // The font is shared from Game.sheets, so its palette is put back after drawing.
            int prev = ft.font.getPalette();
            ft.font.setPalette(ft.color);
            ft.font.drawString(Game.graphics, ft.text, ft.screenX, screenY, Graphics.VCENTER | Graphics.HCENTER);
            ft.font.setPalette(prev);
        }
        FloatingText.count = 0;
    }
}
