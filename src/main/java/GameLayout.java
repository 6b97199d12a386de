/*
 * Holds the fixed pixel geometry, font choice and image slicing for a small game screen;
 * GameMIDlet passes one instance to the puzzle screen's loadLevel. Most methods return constants.
 * The two create methods load a PNG strip and copy fixed-size cells into separate mutable images
 * by drawing the whole source at a negative offset, so only the wanted cell lands inside each
 * small image.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameLayout
{
  public Font createFont()
  {
    return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  }

  public boolean hasTextBox()
  {
    return true;
  }

  public Image[] createNumberImages()
    throws Exception
  {
    // Builds 11 cells, each getDigitWidth() wide and as tall as the source. Cell i is read from x
    // = i * 4, so cell 3 starts at x 12 and the last cell covers x 40 to 43.
    Image imgSrc = Image.createImage("/numbers.png");
    int offset = 0;
    Image[] imgNumber = new Image[11];
    for (int i = 0; i < imgNumber.length; i++) {
      imgNumber[i] = Image.createImage(getDigitWidth(), imgSrc.getHeight());
      imgNumber[i].getGraphics().drawImage(imgSrc, -offset, 0, Graphics.LEFT | Graphics.TOP);
      offset += getDigitWidth();
    }
    return imgNumber;
  }

  public int getDigitWidth()
  {
    return 4;
  }

  public int getScoreX()
  {
    return 71;
  }

  public int getScoreY()
  {
    return 7;
  }

  public int getTileWidth()
  {
    return 9;
  }

  public int getTileHeight()
  {
    return 8;
  }

  public int getPreviewX()
  {
    return 80;
  }

  public int getPreviewY()
  {
    return 9;
  }

  public int getPreviewStepX()
  {
    return 0;
  }

  public int getPreviewStepY()
  {
    return 11;
  }

  public int getSpriteX()
  {
    return 72;
  }

  public int getSpriteY()
  {
    return 23;
  }

  public int getButtonY()
  {
    return 7;
  }

  public int getPanelY()
  {
    return 25;
  }

  public int getTimeBarX()
  {
    return 69;
  }

  public int getTimeBarY()
  {
    return 60;
  }

  public int getTimeBarWidth()
  {
    return 22;
  }

  public int getTimeBarHeight()
  {
    return 1;
  }

  public int getTimeBarColor()
  {
    return 15090176;
  }

  public int getGridX()
  {
    return 0;
  }

  public int getGridY()
  {
    return 0;
  }

  public int getCursorWidth()
  {
    return 7;
  }

  public int getCursorHeight()
  {
    return 8;
  }

  public int getBoardWidth()
  {
    return 96;
  }

  public int getBoardHeight()
  {
    return 65;
  }

  /**
   * Cuts 8 frames of 16x31 pixels from zepp.png, reading left to right and wrapping to the next
   * 31-pixel row.
   */
  public Image[] createZeppImages()
    throws Exception
  {
    int offsetY = 0;
    Image[] imgZepp = new Image[8];

    Image imgSrc = Image.createImage("/zepp.png");
    int offsetX = 0;
    for (int d = 0; d < imgZepp.length; d++) {
      imgZepp[d] = Image.createImage(16, 31);

      // frames are 16x31 cells laid out row by row in the source image
      int cellX = offsetX % imgSrc.getWidth();
      // For example, with a 64-pixel-wide source, frame 5 has offsetX 80, giving cellX 16 and
      // offsetY 31. This lines up with the cells only when the source width is a multiple of 16.
      offsetY = offsetX / imgSrc.getWidth() * 31;

      Graphics g = imgZepp[d].getGraphics();
      g.drawImage(imgSrc, -cellX, -offsetY, Graphics.LEFT | Graphics.TOP);

      offsetX += 16;
    }
    return imgZepp;
  }
}
