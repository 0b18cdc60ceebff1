package engine;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameImage {
	public FrameImage(final DataInputStream dataInputStream, final int n, final int n2, final int frameHeight) {
		this.gridded = true;
		this.frameWidth = n2;
		this.frameHeight = frameHeight;
		this.image = this.readImage(dataInputStream, n);
		this.computeFrames();
	}

	public FrameImage(final DataInputStream dataInputStream, final int n) {
		this.image = this.readImage(dataInputStream, n);
	}

	public FrameImage(final Image image, final int n) {
		this.image = image;
		try {
			if (n > 1) {
				this.gridded = true;
				// With n above 1, the image is split into n equal frames side by side.
				this.frameWidth = image.getWidth() / n;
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

	public FrameImage(final DataInputStream dataInputStream, final int n, final int n2) {
		this.gridded = true;
		this.image = this.readImage(dataInputStream, n);
		try {
			this.frameWidth = this.image.getWidth() / n2;
			this.frameHeight = this.image.getHeight();
			this.computeFrames();
		}
		catch (Exception ex) {
			System.out.println(new StringBuffer().append("new BaseImage:").append(ex).toString());
		}
	}

	public Image readImage(final DataInputStream dataInputStream, final int n) {
		try {
			if (dataInputStream == null) {
				// A null stream loads the image from GameUtils.imagePath instead.
				return GameUtils.loadImage(GameUtils.imagePath);
			}
			int read = 0;
			// Reads at most n bytes into the shared GameUtils buffer, over as many reads as the
			// stream takes to deliver them. n of zero or less reads as much as the buffer holds.
			final int limit = n > 0 ? n : GameUtils.read.length;
			int got;
			while (read < limit && (got = dataInputStream.read(GameUtils.read, read, limit - read)) > 0) {
				read += got;
			}
			return Image.createImage(GameUtils.read, 0, read);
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
			final int n = this.image.getWidth() / this.frameWidth;
			final int n2 = this.image.getHeight() / this.frameHeight;
			this.frameX = new short[n * n2];
			this.frameY = new short[n * n2];
			int n3 = 0;
			for (int i = 0; i < n2; ++i) {
				for (int j = 0; j < n; ++j) {
					this.frameX[n3] = (short)(j * this.frameWidth);
					this.frameY[n3] = (short)(i * this.frameHeight);
					++n3;
				}
			}
		}
		catch (Exception ex) {}
	}

	public void drawFrame(final Graphics graphics, final int n, final int n2, final int n3) {
		// Clips to one frame cell, then shifts the sheet so that frame's corner lands at (n2, n3).
		graphics.setClip(n2, n3, this.frameWidth, this.frameHeight);
		graphics.drawImage(this.image, n2 - this.frameX[n], n3 - this.frameY[n], 20);
	}

	public void drawImage(final Graphics graphics, final int n, final int n2) {
		// Resets the clip to the full 176x208 screen that drawFrame narrowed.
		graphics.setClip(0, 0, 176, 208);
		graphics.drawImage(this.image, n, n2, 20);
	}

	private boolean gridded;
	private Image image;
	private int frameWidth;
	private int frameHeight;
	private short[] frameX;
	private short[] frameY;
}
