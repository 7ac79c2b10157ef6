package GUIUtil;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

// Panel que pinta su imagen bi
public class ImagePanel extends JPanel
{
  protected BufferedImage bi;

  public ImagePanel(Dimension size)
  {
    bi=new BufferedImage(size.width,size.height,BufferedImage.TYPE_INT_ARGB);
    setPreferredSize(size);
  }

  // Copia los pixeles de img en bi a partir de p
  public void updateBI(BufferedImage img,Point p)
  {
    Graphics2D g2d=bi.createGraphics();
    // Src replaces bi's pixels, alpha included, so transparent parts of img clear what was under
    // them instead of letting it show through.
    g2d.setComposite(AlphaComposite.Src);
    g2d.drawImage(img,p.x,p.y,null);
    g2d.dispose();
  }

  // Mezcla img sobre bi a partir de p segun su canal alfa
  public void overlay(BufferedImage img,Point p) throws ImagePanelException
  {
    if(img==null)
      return;

    if(bi==null)
      throw new ImagePanelException("ERROR: null BufferedImage");

    Graphics2D g2d=bi.createGraphics();
    // The default SrcOver composite blends by img's alpha, so fully transparent pixels leave bi
    // unchanged.
    g2d.drawImage(img,p.x,p.y,null);
    g2d.dispose();
  }

  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    // bi is drawn unscaled at the origin, and the preferred size matches it.
    g.drawImage(bi,0,0,null);
  }
}
