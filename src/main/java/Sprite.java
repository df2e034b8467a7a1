/*
 * Cuts a sheet image into equal frames in rows and draws one frame at screenX/screenY, plain or
 * mirrored. setFrame turns a frame number into source offsets drawX/drawY; paint picks a routine
 * by mode, and each routine clips to the destination and shifts the whole image so only that frame
 * shows, then restores the caller's clip.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    public Image image;
    public int screenX;
    public int screenY;
    public int frame;
    public int frameCount;
    public int frameWidth;
    public int frameHeight;
    public int columns;
    public int rows;
    public int offsetX;
    public int offsetY;
    public int drawX;
    public int drawY;
    public int imageWidth;
    public int imageHeight;
    public int mode;

    /**
     * A non-null name replaces imageIndex. An IOException is swallowed and the load stops, leaving
     * image null.
     */
    public Sprite(String name, int imageIndex, int frameWidth, int frameHeight) {
        try {
            if(name != null) {
                imageIndex = FruitGame.findNameIndex(name);
            }

            this.frameWidth = frameWidth;
            this.frameHeight = frameHeight;
            image = FruitGame.loadImage(imageIndex);
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
            // A frame wider than the image gives columns 0, and setFrame's % columns would then
            // throw.
            columns = imageWidth / this.frameWidth;
            rows = imageHeight / this.frameHeight;
            frameCount = columns * rows;
            offsetX = 0;
            offsetY = 0;
            setFrame(0);
        }
        catch(IOException _ex) {
        }
    }

    public Sprite(Image image, int frameWidth, int frameHeight) {
        // A null image only prints a message; the fields stay at their defaults.
        if(image == null) {
            System.out.println("Sprite Image null!!");
        }
        else {
            this.image = image;
            this.frameWidth = frameWidth;
            this.frameHeight = frameHeight;
            imageWidth = this.image.getWidth();
            imageHeight = this.image.getHeight();
            columns = imageWidth / this.frameWidth;
            rows = imageHeight / this.frameHeight;
            frameCount = columns * rows;
            offsetX = 0;
            offsetY = 0;
            setFrame(0);
        }
    }

    /**
     * paint must not run after this, since it draws the image.
     */
    public final void releaseImage() {
        image = null;
    }

    /**
     * Out-of-range frames fall back to 0. With columns 4 and 35 by 36 frames, frame 5 gives drawX
     * 35 and drawY 36, plus offsetX/offsetY.
     */
    public final void setFrame(int frame) {
        if(frame >= frameCount || frame < 0) {
            frame = 0;
        }

        this.frame = frame;
        drawX = offsetX + this.frame % columns * frameWidth;
        drawY = offsetY + this.frame / columns * frameHeight;
    }

    public final void paint(Graphics graphics) {
        // Mode 1 mirrors left-right, mode 2 top-bottom; other values draw nothing.
        switch(mode) {
        case 0:
            drawFrame(graphics, image, screenX, screenY, drawX, drawY, frameWidth, frameHeight);
            return;

        case 1:
            drawMirroredX(graphics, image, screenX, screenY, drawX, drawY, frameWidth, frameHeight);
            return;

        case 2:
            drawMirroredY(graphics, image, screenX, screenY, drawX, drawY, frameWidth, frameHeight);
        }
    }

    public static final void drawFrame(Graphics graphics, Image image, int x, int y, int frameX, int frameY, int width, int height) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - frameX, y - frameY, 0);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static final void drawMirroredX(Graphics graphics, Image image, int x, int y, int frameX, int frameY, int width, int height) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        // One 1-pixel column clip per pass: destination column col shows source column frameX +
        // width - 1 - col, so with width 3 column 0 shows frameX + 2.
        for(int col = 0; col < width; ++col) {
            graphics.setClip(x + col, y, 1, height);
            graphics.drawImage(image, x + col - (frameX + width - 1 - col), y - frameY, 0);
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static final void drawMirroredY(Graphics graphics, Image image, int x, int y, int frameX, int frameY, int width, int height) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        // The same per-row swap, flipping top and bottom.
        for(int row = 0; row < height; ++row) {
            graphics.setClip(x, y + row, width, 1);
            graphics.drawImage(image, x - frameX, y + row - (frameY + height - 1 - row), 0);
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
