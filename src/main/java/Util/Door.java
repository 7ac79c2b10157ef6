package Util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;

// Puerta en la pared entre dos cuartos; estado 0 abierta, 1 cerrada
public class Door
{
  // Cuadros de la animacion; la barra crece o mengua un pixel por cuadro
  protected static final int FRAMES=15;

  protected static final Color NORMAL=new Color(90,60,30),
                               SPECIAL=new Color(200,30,30);

  protected Point[] edge;

  protected Point location;

  protected byte state;

  protected boolean special;

  // Cuadro actual; FRAMES cuando no hay animacion
  protected int frame;

  public Door(Point a,Point b,byte state)
  {
    edge=new Point[]{new Point(a),new Point(b)};

    // Same row means the rooms sit side by side. a=(2,3), b=(3,3) gives (83,113); a=(2,3), b=(2,4)
    // gives (68,128).
    if(a.y==b.y)
      location=new Point(a.x*30+23,a.y*30+23);
    else
      location=new Point(a.x*30+8,a.y*30+38);

    setState(state);
  }

  public Point[] getEdge()
  {
    return edge;
  }

  public Point getLocation()
  {
    return location;
  }

  public byte getState()
  {
    return state;
  }

  // Cambia el estado sin animacion
  public void setState(byte state)
  {
    this.state=state;
    // frame=FRAMES means done() is true at once and getImage draws the finished bar.
    frame=FRAMES;
  }

  public void setSpecial(boolean special)
  {
    this.special=special;
  }

  public void close()
  {
    state=1;
    frame=0;
  }

  public void open()
  {
    state=0;
    frame=0;
  }

  public boolean done()
  {
    return frame==FRAMES;
  }

  // Entrega el siguiente cuadro de la animacion
  public BufferedImage getImage()
  {
    // Each call is one animation step, and frame never passes FRAMES.
    if(frame<FRAMES)
      frame++;

    // Closing grows the bar from 1 to 15 and opening shrinks it to 0. At frame 5, closing gives 5
    // and opening gives 10.
    int length=(state==1)?frame:FRAMES-frame;

    BufferedImage img=new BufferedImage(15,15,BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2d=img.createGraphics();
    g2d.setColor(special?SPECIAL:NORMAL);

    // Vertical entre cuartos izquierdo y derecho, horizontal entre
    // cuartos de arriba y abajo
    if(edge[0].y==edge[1].y)
      g2d.fillRect(6,(15-length)/2,3,length);
    else
      g2d.fillRect((15-length)/2,6,length,3);

    g2d.dispose();
    return img;
  }
}
