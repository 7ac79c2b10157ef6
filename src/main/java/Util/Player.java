package Util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;

// Jugador: cuarto, posicion en pixeles y direccion
// (0 arriba, 1 abajo, 2 izquierda, 3 derecha); estado 0 quieto, 1 moviendose
public class Player
{
  protected Point graphPos,currPos;

  protected byte facing,state;

  public Player()
  {
    graphPos=new Point(0,8);
    currPos=new Point();
    facing=3;
    state=0;
    // state is 0, so this puts currPos straight at the pixel position of room (0,8).
    getCurrentPosition();
  }

  public Point getGraphPosition()
  {
    return graphPos;
  }

  public void setGraphPosition(Point p)
  {
    graphPos.setLocation(p);
  }

  // Avanza 3 pixeles hacia el cuarto mientras se mueve;
  // quieto, salta a el
  public Point getCurrentPosition()
  {
    // Room (1,8) gives (39,264).
    int x=graphPos.x*30+9,y=graphPos.y*30+24;

    if(state==1)
    {
      // Rooms are 30 px apart, so a one-room move takes 10 steps of 3 px and ends exactly on x,y.
      // The stop test needs both distances to be multiples of 3.
      currPos.translate(3*Integer.signum(x-currPos.x),
                        3*Integer.signum(y-currPos.y));
      if(currPos.x==x && currPos.y==y)
        state=0;
    }
    else
      currPos.setLocation(x,y);

    return currPos;
  }

  public void move(byte d)
  {
    // d indexes 0 up, 1 down, 2 left, 3 right. Anything else throws. Walls are not checked here.
    int[] dx={0,0,-1,1},dy={-1,1,0,0};

    face(d);
    graphPos.translate(dx[d],dy[d]);
    state=1;
  }

  public void face(byte d)
  {
    facing=d;
  }

  public byte getState()
  {
    return state;
  }

  public void setState(byte state)
  {
    this.state=state;
  }

  // Disco con una marca del lado al que mira
  public BufferedImage getImage()
  {
    BufferedImage img=new BufferedImage(12,12,BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2d=img.createGraphics();
    g2d.setColor(new Color(30,90,200));
    g2d.fillOval(0,0,12,12);
    g2d.setColor(Color.WHITE);

    // Indexed by facing: 3 puts the 3x3 mark at (8,5), on the right edge of the disc.
    int[] markX={5,5,1,8},markY={1,8,5,5};
    g2d.fillRect(markX[facing],markY[facing],3,3);

    g2d.dispose();
    return img;
  }
}
