/*
 * Supplies fixed layout values, a large bold proportional font and two image arrays cut from PNG
 * resources. Most getters return constants, getDigitSpacing derives from getDigitWidth, and each
 * image method slices its sheet by drawing it onto blank images at negative offsets.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Layout
{
  public int long_()
  {
    return 45;
  }

  public int int_()
  {
    return 13;
  }

  public int n()
  {
    return 13;
  }

  public int i()
  {
    return 135;
  }

  public int a()
  {
    return 39;
  }

  public int f()
  {
    return 16;
  }

  public int j()
  {
    return 0;
  }

  public int else_()
  {
    return 134;
  }

  public int null_()
  {
    return 86;
  }

  public int for_()
  {
    return 16;
  }

  public int char_()
  {
    return 55;
  }

  public int goto_()
  {
    return 133;
  }

  public int b()
  {
    return 150;
  }

  public int c()
  {
    return 32;
  }

  public int do_()
  {
    return 2;
  }

  public int e()
  {
    return 15090176;
  }

  public int h()
  {
    return 16;
  }

  public int l()
  {
    return 52;
  }

  public int new_()
  {
    return 8;
  }

  public int g()
  {
    return 9;
  }

  public int m()
  {
    return 208;
  }

  public int k()
  {
    return 176;
  }

  public boolean hasTextBox()
  {
    return false;
  }

  public int getDigitWidth()
  {
    return 6;
  }

  public int getDigitSpacing()
  {
    // With a digit width of 6 this gives 160 - 24 = 136.
    return 160 - 4 * getDigitWidth();
  }

  public Font getFont()
  {
    return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
  }

  public Image[] getNumberImages()
    throws Exception
  {
    Image imgSrc = Image.createImage("/numbers.png");
    int offset = 0;
    // Eleven slices of width 6 read the first 66 pixels of the strip.
    Image[] imgNumber = new Image[11];
    for (int j = 0; j < imgNumber.length; j++)
    {
      // Slice j comes from drawing the whole strip shifted left by j digit widths, e.g. x = -18
      // for slice 3.
      imgNumber[j] = Image.createImage(getDigitWidth(), imgSrc.getHeight());
      imgNumber[j].getGraphics().drawImage(imgSrc, -offset, 0, Graphics.TOP | Graphics.LEFT);
      offset += getDigitWidth();
    }
    return imgNumber;
  }

  public Image[] getZeppImages()
    throws Exception
  {
    Image[] imgZepp = new Image[8];
    Image imgSrc = Image.createImage("/zepp.png");
    int offset = 0;
    int x = 0;
    // Cut 31x58 frames out of the sprite sheet by drawing it at negative offsets
    for (int k = 0; k < imgZepp.length; k++)
    {
      imgZepp[k] = Image.createImage(31, 58);
      // Java's % and / truncate toward zero, so a negative offset gives a non-positive x and a row
      // step. With a sheet 93 wide, frame 1 (offset -31) draws at (-31, 0) and frame 3 (offset
      // -93) draws at (0, -58), wrapping to the second row.
      x = offset % imgSrc.getWidth();
      int y = offset / imgSrc.getWidth() * 58;
      imgZepp[k].getGraphics().drawImage(imgSrc, x, y, Graphics.TOP | Graphics.LEFT);
      // The offset counts pixels backwards, one 31-wide frame per step.
      offset -= 31;
    }
    return imgZepp;
  }
}
