import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameLayout
{
  public Font createFont()
  {
    return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  }

  public boolean isEnabled()
  {
    return true;
  }

  public Image[] createNumberImages()
    throws Exception
  {
    // Cuts 11 frames, each getDigitWidth() pixels wide, from one horizontal strip, so the source
    // must be at least 11 * 4 = 44 pixels wide.
    Image imgSrc = Image.createImage("/numbers.png");
    int offset = 0;
    Image[] imgNumber = new Image[11];
    for (int i = 0; i < imgNumber.length; i++) {
      imgNumber[i] = Image.createImage(getDigitWidth(), imgSrc.getHeight());
      // Drawing at -offset shifts the strip left so only frame i shows; frame 3 covers source x 12
      // to 15.
      imgNumber[i].getGraphics().drawImage(imgSrc, -offset, 0, Graphics.LEFT | Graphics.TOP);
      offset += getDigitWidth();
    }
    return imgNumber;
  }

  public int getDigitWidth()
  {
    return 4;
  }

  public int getBannerTop()
  {
    return 71;
  }

  public int getBoxLeft()
  {
    return 7;
  }

  public int getBoxTop()
  {
    return 9;
  }

  public int getRowHeight()
  {
    return 8;
  }

  public int getLabelY()
  {
    return 80;
  }

  public int getLabelX()
  {
    return 9;
  }

  public int getIndexStart()
  {
    return 0;
  }

  public int getScoreY()
  {
    return 11;
  }

  public int getHintY()
  {
    return 72;
  }

  public int getButtonX()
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

  public int getMenuY()
  {
    return 69;
  }

  public int getMenuX()
  {
    return 60;
  }

  public int getTitleY()
  {
    return 22;
  }

  public int getDefaultIndex()
  {
    return 1;
  }

  public int getBackgroundColor()
  {
    return 15090176;
  }

  public int getResetValue()
  {
    return 0;
  }

  public int getBaseOffset()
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

  public int getSpeed()
  {
    return 96;
  }

  public int getGap()
  {
    return 65;
  }

  public Image[] createZeppImages()
    throws Exception
  {
    int offsetY = 0;
    // Eight frames of 16x31 pixels, read left to right across the source.
    Image[] imgTank = new Image[8];

    Image imgSrc = Image.createImage("/zepp.png");
    int offsetX = 0;
    for (int d = 0; d < imgTank.length; d++) {
      imgTank[d] = Image.createImage(16, 31);

      // frames are 16x31 cells laid out row by row in the source image
      int cellX = offsetX % imgSrc.getWidth();
      // Example with a 64-pixel-wide source: frame 5 has offsetX 80, so cellX is 16 and offsetY is
      // 31. The wrap only lands on cell edges when the width is a multiple of 16.
      offsetY = offsetX / imgSrc.getWidth() * 31;

      Graphics g = imgTank[d].getGraphics();
      // 20 is Graphics.LEFT | Graphics.TOP.
      g.drawImage(imgSrc, -cellX, -offsetY, 20);

      offsetX += 16;
    }
    return imgTank;
  }
}
