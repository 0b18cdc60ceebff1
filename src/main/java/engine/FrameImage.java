package engine;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameImage {
	public FrameImage(final DataInputStream stream, final int size, final int frameWidth, final int frameHeight) {
		this.gridded = true;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.image = this.readImage(stream, size);
		this.computeFrames();
	}

	public FrameImage(final DataInputStream stream, final int size) {
		this.image = this.readImage(stream, size);
	}

	public FrameImage(final Image image, final int frameCount) {
		this.image = image;
		try {
			if (frameCount > 1) {
				this.gridded = true;
				// With frameCount above 1, the image is split into that many equal frames side by side.
				this.frameWidth = image.getWidth() / frameCount;
				this.frameHeight = image.getHeight();
				this.computeFrames();
			}
			else {
				this.gridded = false;
			}
		}
		catch (Exception ex) {
			System.out.println(new StringBuffer().append("new BaseImage:").append(ex).toString());
		}
	}

	public FrameImage(final DataInputStream stream, final int size, final int frameCount) {
		this.gridded = true;
		this.image = this.readImage(stream, size);
		try {
			this.frameWidth = this.image.getWidth() / frameCount;
			this.frameHeight = this.image.getHeight();
			this.computeFrames();
		}
		catch (Exception ex) {
			System.out.println(new StringBuffer().append("new BaseImage:").append(ex).toString());
		}
	}

	public Image readImage(final DataInputStream stream, final int size) {
		try {
			if (stream == null) {
				// A null stream loads the image from GameUtils.imagePath instead.
				return GameUtils.loadImage(GameUtils.imagePath);
			}
			int read = 0;
			// Reads at most size bytes into the shared GameUtils buffer, over as many reads as the
			// stream takes to deliver them. A size of zero or less reads as much as the buffer holds.
			final int limit = size > 0 ? size : GameUtils.buffer.length;
			int got;
			while (read < limit && (got = stream.read(GameUtils.buffer, read, limit - read)) > 0) {
				read += got;
			}
			return Image.createImage(GameUtils.buffer, 0, read);
		}
		catch (Exception ex) {
			// Any read or decode failure gives a null image.
			return null;
		}
	}

	public int getFrameHeight() {
		return this.gridded ? this.frameHeight : this.image.getHeight();
	}

	public Image getImage() {
		return this.image;
	}

	public int getFrameWidth() {
		return this.gridded ? this.frameWidth : this.image.getWidth();
	}

	private void computeFrames() {
		try {
			// Frames are numbered row by row. A 64x32 image with 16x16 frames gives 8 frames, and
			// frame 5 is at (16, 16). Leftover edge pixels are ignored.
			final int columns = this.image.getWidth() / this.frameWidth;
			final int rows = this.image.getHeight() / this.frameHeight;
			this.frameX = new short[columns * rows];
			this.frameY = new short[columns * rows];
			int frame = 0;
			for (int i = 0; i < rows; ++i) {
				for (int j = 0; j < columns; ++j) {
					this.frameX[frame] = (short)(j * this.frameWidth);
					this.frameY[frame] = (short)(i * this.frameHeight);
					++frame;
				}
			}
		}
		catch (Exception ex) {}
	}

	public void drawFrame(final Graphics graphics, final int frame, final int x, final int y) {
		// Clips to one frame cell, then shifts the sheet so that frame's corner lands at (x, y).
		graphics.setClip(x, y, this.frameWidth, this.frameHeight);
		graphics.drawImage(this.image, x - this.frameX[frame], y - this.frameY[frame], 20);
	}

	public void drawImage(final Graphics graphics, final int x, final int y) {
		// Resets the clip to the full 176x208 screen that drawFrame narrowed.
		graphics.setClip(0, 0, 176, 208);
		graphics.drawImage(this.image, x, y, 20);
	}

	private boolean gridded;
	private Image image;
	private int frameWidth;
	private int frameHeight;
	private short[] frameX;
	private short[] frameY;
}
