/*
 * Runs a Swing labyrinth game on a 300x300 panel. The board is a 9x9 grid graph plus an exit
 * vertex, and an edge weight of 0 means open while 1 means closed. Mouse movement chooses an arrow
 * cursor and a click calls movePlayer, which closes each edge the player crosses and pushes the
 * old cell onto an undo stack. A background thread started by the constructor applies pending undo
 * and reset requests. It then draws doors and the player into a back buffer, swaps it with the
 * inherited bi, and plays a reveal animation once the exit is reached. Change events fire whenever
 * the undo stack switches between empty and non-empty.
 */
import GUIUtil.ImagePanel;
import GUIUtil.ImagePanelException;

import Util.Door;
import Util.Graph;
import Util.Player;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.Stack;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public final class Labyrinth extends ImagePanel 
  implements Runnable, MouseListener, MouseMotionListener
{
  
  /**
   * Filled once from bundled images by the static block and then only read. They are used to erase
   * regions back to the board picture and to draw the win banner.
   */
  protected static final BufferedImage 
    BACKGROUND=new BufferedImage(300,300,BufferedImage.TYPE_INT_ARGB),
    WIN=new BufferedImage(229,74,BufferedImage.TYPE_INT_ARGB);
  
  /**
   * The exit cell lies just outside the 9x9 grid, and the only edge that reaches it starts at
   * (8,0).
   */
  protected static final Point endPoint=new Point(9,0);
  
  /**
   * Set in the static block, either to custom arrow images or to the predefined resize cursors.
   * mouseClicked recognises both sets by cursor name.
   */
  protected static Cursor upCursor,downCursor,
                          leftCursor,rightCursor;

  /**
   * bi2 is the back buffer that overlay blends into; swapBuffers exchanges it with the inherited
   * bi, and tmp only holds a reference during that exchange.
   */
  protected BufferedImage bi2,tmp;

  protected Player player;

  /**
   * prevPPos is a separate copy of the player's last drawn pixel position, so that spot can still
   * be erased after currPPos changes.
   */
  protected Point prevPPos,currPPos;

  protected Rectangle playerRect,doorRect,winRect;
    
  /**
   * specialDoors holds the nine fixed doors that start closed. activeDoors holds doors whose
   * animation is still being redrawn each frame.
   */
  protected LinkedList specialDoors,activeDoors;
  
  protected Graph labyrinth;
  
  /**
   * Counts crossings since the last special door opened; the eighth crossing tries to open one,
   * and undo steps it back.
   */
  protected int doorsCrossed;

  /**
   * Set by undo() and reset() from any thread and cleared by the render thread after it applies
   * the request.
   */
  protected boolean undo;
  
  protected Stack undoStack;
  
  protected boolean reset;
  
  protected EventListenerList listenerList;
  
  protected ChangeEvent changeEvent;
  
  protected Thread thread;
  
  static
  {

    ImageIcon tmpIcon=
      new ImageIcon(Labyrinth.class.getResource("images/background.png"));

    BACKGROUND.createGraphics().drawImage(tmpIcon.getImage(),0,0,null);
    
    tmpIcon=new ImageIcon(Labyrinth.class.getResource("images/libre.png"));

    WIN.createGraphics().drawImage(tmpIcon.getImage(),0,0,null);
    
    tmpIcon=null;

    // A platform best size under 15 in either axis cannot hold the 15x15 arrow art, so the
    // predefined resize cursors are used instead.
    Toolkit tk=Toolkit.getDefaultToolkit();

    Dimension curDim=tk.getBestCursorSize(15,15);

    int width=(int)curDim.getWidth();
    int height=(int)curDim.getHeight();

    if(curDim.getWidth() < 15 ||
       curDim.getHeight() < 15)
    {
      upCursor=Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
      downCursor=Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
      leftCursor=Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
      rightCursor=Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
    }
    else
    {
      ImageIcon upI=
        new ImageIcon(Labyrinth.class.getResource("images/Uarrow.png"));

      ImageIcon downI=
        new ImageIcon(Labyrinth.class.getResource("images/Darrow.png"));

      ImageIcon leftI=
        new ImageIcon(Labyrinth.class.getResource("images/Larrow.png"));

      ImageIcon rightI=
        new ImageIcon(Labyrinth.class.getResource("images/Rarrow.png"));

      // Each hotspot is the arrow tip inside a 15x15 image, for example (7,0) is the top-centre
      // tip of the up arrow.
      upCursor=
        tk.createCustomCursor(
          adjustCursorImage(upI.getImage(),width,height),
          new Point(7,0),
          "up");

      downCursor=
        tk.createCustomCursor(
          adjustCursorImage(downI.getImage(),width,height),
          new Point(7,14),
          "down");

      leftCursor=
        tk.createCustomCursor(
          adjustCursorImage(leftI.getImage(),width,height),
          new Point(0,7),
          "left");

      rightCursor=
        tk.createCustomCursor(
          adjustCursorImage(rightI.getImage(),width,height),
          new Point(14,7),
          "right");

    }
  }
  
  /**
   * Makes a fully transparent ARGB image at the platform cursor size and draws the arrow at its
   * top-left. With a 32x32 best size, the arrow fills the top-left 15x15 and the rest stays
   * transparent, so the hotspots above still match.
   */
  private static BufferedImage adjustCursorImage(Image cursorImg,
                                           int width,int height)
  {
    BufferedImage tmpBI=new BufferedImage(
      width,height,BufferedImage.TYPE_INT_ARGB);

    for(int y=0;y < height;y++)
      for(int x=0;x < width;x++)
        tmpBI.setRGB(x,y,0);

    Graphics2D g2dTmpBI=tmpBI.createGraphics();
    g2dTmpBI.drawImage(cursorImg,0,0,null);
    g2dTmpBI.dispose();

    return tmpBI;
  }
  
  public Labyrinth()
  {
    super(new Dimension(300,300));
    
    setOpaque(true);

    // The panel does its own double buffering with bi and bi2, so Swing's buffering is turned off.
    setDoubleBuffered(false);

    updateBI(BACKGROUND,new Point());

    initSpecialDoors();

    activeDoors=new LinkedList();
    
    initGraph();

    player=new Player();

    doorsCrossed=0;

    prevPPos=new Point();
    prevPPos.setLocation(player.getCurrentPosition());
    currPPos=player.getCurrentPosition();
    
    // Must run after the special doors are drawn into bi, because it copies bi pixel by pixel and
    // the back buffer then starts with the same doors.
    initSecondBuffer();

    playerRect=new Rectangle(0,0,12,12);
    playerRect.setLocation(player.getCurrentPosition());
    doorRect=new Rectangle(0,0,15,15);
    // (300-229)/2 rounds to 36 and (300-74)/2 is 113, which centres the 229x74 banner on the
    // board.
    winRect=new Rectangle(36,113,229,74);
    
    undoStack=new Stack();

    reset=false;
    
    listenerList=new EventListenerList();
    
    changeEvent=new ChangeEvent(this); 
    
    addMouseMotionListener(this);
    addMouseListener(this);
    
    // Started last, once every field the loop in run reads has been set.
    thread=new Thread(this);
    thread.start();
  }

  private void initSpecialDoors()
  {
    specialDoors=new LinkedList();
    specialDoors.add(new Door(new Point(5,0),new Point(6,0),(byte)1));
    specialDoors.add(new Door(new Point(8,0),new Point(9,0),(byte)1));
    specialDoors.add(new Door(new Point(2,1),new Point(2,2),(byte)1));
    specialDoors.add(new Door(new Point(0,3),new Point(1,3),(byte)1));
    specialDoors.add(new Door(new Point(2,3),new Point(3,3),(byte)1));
    specialDoors.add(new Door(new Point(3,4),new Point(3,5),(byte)1));
    specialDoors.add(new Door(new Point(6,4),new Point(7,4),(byte)1));
    specialDoors.add(new Door(new Point(3,8),new Point(4,8),(byte)1));
    specialDoors.add(new Door(new Point(7,8),new Point(8,8),(byte)1));
    
    // Each special door is created in state 1 and flagged special. Door state 1 is the closed
    // state that openSpecialDoorAt looks for.
    for(int i=0;i<specialDoors.size();i++)
      ((Door)specialDoors.get(i)).setSpecial(true);
    
    drawSpecialDoors();
  }
  
  private void drawSpecialDoors()
  {
    for(int i=0;i<specialDoors.size();i++)
    {
      Door tmpD=(Door)specialDoors.get(i);
      super.overlay(tmpD.getImage(),tmpD.getLocation());
    }      
  }  
  
  /**
   * Builds a 9x9 grid of Point vertices with all edges at weight 0. The exit edge (8,0)-(9,0) and
   * every special-door edge are then set to 1, which is closed.
   */
  private void initGraph()
  { 
    labyrinth=new Graph(); 
    
    Point last=null,newVertex=null;

    for(int y=0;y<9;y++)
    { 
      last=null;
      for(int x=0;x<9;x++)
      { 
        // Each new point is joined to the one made just before it in the row-by-row scan.
        last=newVertex;
        newVertex=new Point(x,y);
        labyrinth.addVertex(new Point(x,y));
        if(last!=null)
          labyrinth.addEdge(last,newVertex,0);
      } 
    } 
            
    newVertex=new Point(endPoint); 
    labyrinth.addVertex(newVertex); 

    // La puerta final
    Point orig=new Point(8,0); 
    labyrinth.addEdge(orig,newVertex,1); 

    // Joins each cell to the cell below it, for y from 0 to 7, so the bottom row adds no edges
    // here.
    for(int x=0;x<9;x++)
    {
      for(int y=0;y<8;y++)
      {
        orig.setLocation(x,y);
        labyrinth.addEdge(orig,new Point(x,y+1),0);
      }
    }

    for(int i=0;i<specialDoors.size();i++)  
    { 
      Point[] edge=((Door)specialDoors.get(i)).getEdge(); 
        
      labyrinth.setEdgeWeight(edge[0],edge[1],1);
    } 
  } 

  /**
   * Copies the inherited front image into a new back buffer of the same 300x300 size.
   */
  private void initSecondBuffer()
  { 
    bi2=new BufferedImage(300,300,BufferedImage.TYPE_INT_ARGB);
    for(int y=0;y<300;y++)
       for(int x=0;x<300;x++)
          bi2.setRGB(x,y,bi.getRGB(x,y));
  } 
  
  /**
   * Moves the player one cell if the edge is open: 0 is up, 1 down, 2 left, 3 right. A blocked
   * edge or an off-grid target only turns the player to face that way. The method is synchronized
   * with the render thread's drawing, undo and reset methods, which share the graph, the stack and
   * activeDoors.
   */
  public synchronized void movePlayer(byte direction)
  { 
    if(player.getState()==1)
      return;
    
    Point currPGraphPos=player.getGraphPosition(); 
    Point nextPGraphPos=new Point(); 
    nextPGraphPos.setLocation(currPGraphPos); 
    
    switch(direction)
    { 
      case 0: 
        nextPGraphPos.translate(0,-1); 
        break; 
      case 1: 
        nextPGraphPos.translate(0,1); 
        break; 
      case 2: 
        nextPGraphPos.translate(-1,0); 
        break; 
      case 3: 
        nextPGraphPos.translate(1,0); 
        break; 
    } 
    
    // A target counts as valid when it is inside the 9x9 grid or is exactly the exit at (9,0).
    if((nextPGraphPos.getX()>=0 
        && nextPGraphPos.getX()<9 
        && nextPGraphPos.getY()>=0 
        && nextPGraphPos.getY()<9) 
        || endPoint.equals(nextPGraphPos)) 
    { 
      
      // Reordena los puntos para evitar 03,30 en aristas 
      if(nextPGraphPos.getX()<=currPGraphPos.getX())
      {
        Point tmp=null;
        if(nextPGraphPos.getX() == currPGraphPos.getX())
        {
          if(nextPGraphPos.getY() < currPGraphPos.getY())
          {
            tmp=nextPGraphPos;
            nextPGraphPos=currPGraphPos;
            currPGraphPos=tmp;
          }
        }
        else
        {
          tmp=nextPGraphPos;
          nextPGraphPos=currPGraphPos;
          currPGraphPos=tmp;
        }
      }
       
      // The pair is now ordered with the smaller x first, or the smaller y on a tie. For example,
      // moving left from (3,0) to (2,0) looks up edge (2,0)-(3,0).
      if(labyrinth.getEdgeWeight(currPGraphPos,nextPGraphPos)==0)
      {
        // Crea una puerta, la cierra, la guarda y
        // mueve jugador
        if(undoStack.isEmpty())
          fireChangeEvent();
        
        // The stack going from empty to non-empty fires the event just above. The pushed copy
        // keeps the old cell even if Player changes its own point.
        undoStack.push(new Point(player.getGraphPosition()));
        doorsCrossed++;

        labyrinth.setEdgeWeight(currPGraphPos,nextPGraphPos,1);
        Door tmpD=new Door(currPGraphPos,nextPGraphPos,(byte)0);
        tmpD.close();

        activeDoors.add(tmpD);

        player.move(direction);

        // Only an exact count of 8 triggers this. A successful opening resets the count to 0.
        if(doorsCrossed==8)
          openSpecialDoorAt(player.getGraphPosition());

        if(endPoint.equals(player.getGraphPosition()))
          // Establece la pila vacia para que nunca
          // se pueda deshacer el abandono
        {             
          // Clearing the stack and firing again leaves listeners seeing it as empty. applyUndo
          // also refuses to act while the player is at the exit.
          undoStack.clear();
          fireChangeEvent();
        }
      } 
      else 
        player.face(direction); 
    } 
    else 
      player.face(direction); 
  }
  
  /**
   * Opens the first closed special door that touches p, sets its edge to 0 and restarts the
   * crossing count. At (8,0) the only touching door is the exit door, and it opens only when the
   * other eight special doors are already open.
   */
  protected void openSpecialDoorAt(Point p)
  {
    boolean found=false;
    int i=0;
    
    if(p.getX()==8 && p.getY()==0)
    {
      int openSpDoors=0;
      for(i=0;i<specialDoors.size();i++)
      {
        if(((Door)specialDoors.get(i)).getState()==0)
          openSpDoors++;
      }
      
      if(openSpDoors!=8)
        return;
    }
    
    for(i=0;!found && i<specialDoors.size();i++)
    {
      Door tmpD=(Door)specialDoors.get(i);
      Point[] edge=tmpD.getEdge();
          
      if((p.equals(edge[0]) || p.equals(edge[1])) && 
        tmpD.getState() == 1)
      {
        tmpD.open();
        activeDoors.add(tmpD);
        labyrinth.setEdgeWeight(edge[0],edge[1],0);
        found = true;            
        doorsCrossed=0;
      }
    }
  }
  
  /**
   * The render loop, about every 15 ms. The undo and reset flags are handled here, so those
   * requests take effect on this thread. A win is shown once the player is at the exit with state
   * 0 and no door still animating.
   */
  public void run()
  {
    long winSt = 0,winEd = 0;
    boolean first = true;

    while(true)
    {
      if(undo)
        applyUndo();
      
      if(reset)
      {
        applyReset();
        first = true;
      }

      if(endPoint.equals(player.getGraphPosition()) && 
        player.getState() == 0 &&
        activeDoors.size() == 0)
      {
        if(first)
        {
          winSt = System.currentTimeMillis();
          winEd = winSt + 1500;
          first = false;
        } 
           
        // t goes from 0 to 1 over 1500 ms and becomes the banner width. At 750 ms, t is 0.5 and
        // the strip is 114 pixels wide, so the banner appears left to right.
        float t = (System.currentTimeMillis() - winSt)/
                     (float)(winEd - winSt);

        if(t > 1)
          t = 1;
        else if(t < 0)
          t = 1;

        t *= 229;

        if((int)t > 0)
          overlay(WIN.getSubimage(0,0,(int)t,74),winRect.getLocation());

        swapBuffers();
        
        // After the swap, bi2 is the previous frame. Restoring the banner area there from
        // BACKGROUND lets the next frame draw a wider strip onto a clean area.
        clearWIN();
        
        repaint(winRect);
      }
      else  
        repaintActive();
      
      try
      {
        Thread.sleep(15);
      }
      catch(InterruptedException ie)
      {
      }
    }
  }
  
  /**
   * Composes the frame in bi2 as the active doors and then the player. After swapping, it erases
   * the old spots in the new back buffer and repaints the old and new player squares plus every
   * door square.
   */
  private synchronized void repaintActive()
  {
    Door tmpD;
    for(int i=0;i< activeDoors.size();i++)
    {
      tmpD=(Door)activeDoors.get(i);
      overlay(tmpD.getImage(),tmpD.getLocation());
    }
    
    player.getCurrentPosition();

    overlay(player.getImage(),currPPos);
      
    swapBuffers();

    clearPreviousPositions();

    prevPPos.setLocation(currPPos);
    
    repaint(playerRect);

    for(int i=0;i<activeDoors.size();i++)
    {
      tmpD=(Door)activeDoors.get(i);
      doorRect.setLocation(tmpD.getLocation());
      repaint(doorRect);
    }
    
    playerRect.setLocation(currPPos);

    repaint(playerRect);
  }
  
  /**
   * Restores a 13x13 square at the old player spot and a 15x15 square per active door from
   * BACKGROUND. A door whose done() is true is drawn one last time and dropped. The i-- keeps the
   * element that slides into slot i from being skipped.
   */
  private void clearPreviousPositions()
  {
    int maxY=(int)prevPPos.getY()+13;
    int maxX=(int)prevPPos.getX()+13;

    if(maxX > 300)
      maxX = 300;

    for(int y=(int)prevPPos.getY(); y<maxY;y++)
    {
      for(int x=(int)prevPPos.getX(); x<maxX;x++)
      {
        bi2.setRGB(x,y,BACKGROUND.getRGB(x,y));
      }
    } 
    
    for(int i=0;i<activeDoors.size();i++)
    {
      Door tmpD=(Door)activeDoors.get(i);

      maxX=(int)tmpD.getLocation().getX()+15;
      maxY=(int)tmpD.getLocation().getY()+15;

      for(int y=(int)tmpD.getLocation().getY();y<maxY;y++)
      {
        for(int x=(int)tmpD.getLocation().getX();x<maxX;x++)
          bi2.setRGB(x,y,BACKGROUND.getRGB(x,y));
      }

      if(tmpD.done()) 
      {          
        overlay(tmpD.getImage(),tmpD.getLocation());
        doorRect.setLocation(tmpD.getLocation());
        repaint(doorRect);
        activeDoors.remove(i--);
      }
    }
  }
  
  /**
   * Restores the whole winRect area of the back buffer from BACKGROUND.
   */
  private void clearWIN()
  {
    int maxX=(int)winRect.getLocation().getX()+(int)winRect.getWidth();
    int maxY=(int)winRect.getLocation().getY()+(int)winRect.getHeight();

    for(int y=(int)winRect.getLocation().getY();y<maxY;y++)
    {
      for(int x=(int)winRect.getLocation().getX(); x<maxX;x++)
        bi2.setRGB(x,y,BACKGROUND.getRGB(x,y));
    } 
  }
  
  /**
   * Blends bim over bi2 at upLft, clipped to 300x300, with the result forced opaque. For example,
   * an existing red of 200 under a pixel with alpha 128 and red 0 becomes about 200*(1-0.502),
   * which is 99. bi2 is null until initSecondBuffer runs in the constructor, and a call before
   * that throws.
   */
  public void overlay(BufferedImage bim,Point upLft) throws ImagePanelException
  {
    if(bim==null)
      return;
    
    if(bi2==null)
    {
      throw new ImagePanelException("ERROR: null BufferedImage");
    }
    
    float alpha=0;
    int rgb1=0,rgb2=0,rgb3=0;
    int r=0,g=0,b=0;
    int xMin=0,xMax,yMin=0,yMax;
    int xOffset=0,yOffset=0;
    
    if(upLft.getX()>=300 || upLft.getY()>=300)
      return;
    
    if(upLft.getX()+bim.getWidth()<0 || upLft.getY()+bim.getHeight()<0)
      return;
    
    xMax=(int)(upLft.getX()+bim.getWidth());
    yMax=(int)(upLft.getY()+bim.getHeight());
            
    if(xMax>= 300)
      xMax= 300;
    if(yMax>= 300)
      yMax= 300;
    
    if(upLft.getX()>xMin)
      xMin=(int)upLft.getX();
    if(upLft.getY()>yMin)
      yMin=(int)upLft.getY();
    
    // For a negative corner the offset skips the hidden part of bim. With upLft.x at -5, writing
    // starts at x 0 and reads source column 5.
    if(upLft.getX()<0)
      xOffset=-(int)upLft.getX();
    if(upLft.getY()<0)
      yOffset=-(int)upLft.getY();
    
    for(int y=yMin;y<yMax;y++)
    {
      for(int x=xMin;x<xMax;x++)
      {
        rgb1=bi2.getRGB(x,y);
        rgb2=bim.getRGB(x-xMin+xOffset,y-yMin+yOffset);
        alpha=(rgb2>>>24)/255.0f;
        r=(int)((rgb1>>>16&0xFF)*(1.f-alpha)+(rgb2>>>16&0xFF)*alpha);
        g=(int)((rgb1>>>8 &0xFF)*(1.f-alpha)+(rgb2>>>8 &0xFF)*alpha);
        b=(int)((rgb1>>>0 &0xFF)*(1.f-alpha)+(rgb2>>>0 &0xFF)*alpha);
        rgb3=0xFF000000|(r<<16)|(g<<8)|(b<<0);
        bi2.setRGB(x,y,rgb3);
      }
    }
  }
  
  private void swapBuffers() 
  { 
    tmp=bi; 
    bi=bi2; 
    bi2=tmp; 
  }
  
  /**
   * Only sets a flag; run applies it on its next pass.
   */
  public void undo()
  {
    undo = true;
  }
  
  /**
   * Does nothing when the stack is empty or the player is at the exit. Otherwise it puts the
   * player back on the popped cell, reopens the edge between the two cells, drops the newest
   * active door and erases the player and door squares.
   */
  private synchronized void applyUndo()
  { 
    Point prevGraphPos;
    Point currGraphPos=new Point(player.getGraphPosition()); 
    Point realGraphPos=new Point(player.getGraphPosition()); 
    
    if(!undoStack.empty() && !endPoint.equals(currGraphPos))
    { 
      prevGraphPos=(Point)undoStack.pop(); 
      player.setGraphPosition(prevGraphPos); 
      player.setState((byte)0); 
      
      // Reordena los puntos para evitar 03,30 en aristas 
      if(prevGraphPos.getX() <= currGraphPos.getX())
      {
        Point tmp=null;
        if(prevGraphPos.getX() == currGraphPos.getX())
        {
          if(prevGraphPos.getY() < currGraphPos.getY())
          {
            tmp = prevGraphPos;
            prevGraphPos = currGraphPos;
            currGraphPos = tmp;
          }
        }
        else
        {
          tmp=prevGraphPos;
          prevGraphPos=currGraphPos;
          currGraphPos=tmp;
        } 
      }

      labyrinth.setEdgeWeight(currGraphPos,prevGraphPos,0); 
      
      // Crea una puerta; se borra del buffer inmediatamente
      Door tmpD=new Door(currGraphPos,prevGraphPos,
        (byte)1); 

      // The newest active door may be the closing door from the move being undone. removeLast
      // takes it out so the render loop stops drawing it.
      if(!activeDoors.isEmpty())
        activeDoors.removeLast();
      tmpD.open(); 
      
      clearPlayer(); 
      clearDoor(tmpD);
      
      // A count of 0 means the undone move was the eighth crossing, the one that opened a special
      // door. That door is closed again and the count becomes 7, so the next crossing reaches 8
      // and reopens it.
      if(doorsCrossed==0)
      {
        closeSpecialDoorAt(realGraphPos);
        doorsCrossed=7;
      }
      else 
        doorsCrossed--; 
      
      repaint();
      
      if(undoStack.isEmpty())
        fireChangeEvent();
    } 
    
    undo = false;
  }
  
  /**
   * Erases a 13x13 square at the player's pixel position in the front image bi.
   */
  private void clearPlayer()
  {
    int maxY=(int)currPPos.getY()+13;
    int maxX=(int)currPPos.getX()+13;

    if(maxX > 300)
      maxX = 300;

    for(int y=(int)currPPos.getY(); y<maxY;y++)
    {
      for(int x=(int)currPPos.getX(); x<maxX;x++)
        bi.setRGB(x,y,BACKGROUND.getRGB(x,y));
    } 
  }
  
  /**
   * Erases a 15x15 door square in both buffers, so neither the next swap nor the current frame
   * shows it.
   */
  private void clearDoor(Door door)
  {
    int maxX=(int)door.getLocation().getX()+15;
    int maxY=(int)door.getLocation().getY()+15;

    for(int y=(int)door.getLocation().getY(); y<maxY;y++)
    {
      for(int x=(int)door.getLocation().getX();x<maxX;x++)
      {
        bi.setRGB(x,y,BACKGROUND.getRGB(x,y));
        bi2.setRGB(x,y,BACKGROUND.getRGB(x,y));
      }
    } 
  }
  
  /**
   * Closes the first special door touching p, which means weight 1 and state 1. It then redraws
   * that door into both images.
   */
  private void closeSpecialDoorAt(Point p)
  {
    boolean found=false;
    
    for(int i=0;!found && i<specialDoors.size();i++)
    {
      Door tmpD=(Door)specialDoors.get(i);
      Point[] edge=tmpD.getEdge();

      if(p.equals(edge[0]) || p.equals(edge[1]))
      {
        labyrinth.setEdgeWeight(edge[0],edge[1],1);
        tmpD.setState((byte)1);
        clearDoor(tmpD);
        drawDoor(tmpD); 
        found=true;
      }
    }
  }
  
  /**
   * overlay draws into the back buffer and super.overlay draws through ImagePanel, so both images
   * show the door.
   */
  private void drawDoor(Door door)
  {
    overlay(door.getImage(),door.getLocation());
    super.overlay(door.getImage(),door.getLocation());
  }
  
  public synchronized void reset()
  {
    reset = true; 
  }
  
  /**
   * Restores the starting board: the background, closed special doors, an empty stack, a zero
   * count, and the player at (0,8) facing right. The change event fires only if the stack was
   * non-empty, so the listener stays in step with it.
   */
  private synchronized void applyReset()
  {
    Point origin=new Point();
    updateBI(BACKGROUND,origin);

    if(!undoStack.isEmpty())
      fireChangeEvent();  
    
    undoStack.clear();
    doorsCrossed=0;
    activeDoors.clear();

    for(int i=0;i<specialDoors.size();i++)
      ((Door)specialDoors.get(i)).setState((byte)1);

    drawSpecialDoors();

    // Blends the refreshed bi into the back buffer at the origin, so the next swap does not bring
    // back the old board.
    overlay(bi,origin);

    player.setGraphPosition(new Point(0,8));
    player.setState((byte)0);
    player.face((byte)3);
    
    resetGraph();

    repaint();
    
    reset = false;
  }

  /**
   * Sets every grid edge back to open with weight 0. The exit edge and all special-door edges are
   * then set back to closed with weight 1.
   */
  public synchronized void resetGraph()
  {
    Point orig=new Point();
    Point dest=new Point();
    
    for(int y=0;y<9;y++)
      for(int x=1;x<9;x++)
      { 
        orig.setLocation(x-1,y);
        dest.setLocation(x,y);
        labyrinth.setEdgeWeight(orig,dest,0); 
      }
        
    for(int x=0;x<9;x++)
      for(int y=0;y<8;y++)
      {
        orig.setLocation(x,y);
        dest.setLocation(x,y+1);
        labyrinth.setEdgeWeight(orig,dest,0);
      } 

    orig.setLocation(8,0);
    dest.setLocation(endPoint);
    labyrinth.setEdgeWeight(orig,dest,1);

    for(int i=0;i<specialDoors.size();i++)
    {
      Point[] edge=((Door)specialDoors.get(i)).getEdge();
      labyrinth.setEdgeWeight(edge[0],edge[1],1);
    }
  }
  
  public void addChangeListener(ChangeListener l)
  {
    listenerList.add(ChangeListener.class,l);
  }
  
  /**
   * The listener array stores class and listener in pairs, so the loop steps by two from the end
   * and calls only ChangeListener entries.
   */
  protected void fireChangeEvent()
  {
    Object[] listeners = listenerList.getListenerList();
    
    for(int i=listeners.length-2;i>=0;i-=2)
    {
      if(listeners[i]==ChangeListener.class)
        ((ChangeListener)listeners[i+1]).stateChanged(changeEvent);
    }
  }
    
  public void mousePressed(MouseEvent e)
  {
  }
  
  public void mouseReleased(MouseEvent e)
  {
  }
  
  /**
   * The cursor name gives the direction. The custom names are set in the static block, and the
   * others are the names Java gives the predefined resize cursors used as a fallback.
   */
  public void mouseClicked(MouseEvent e)
  {
    String name=this.getCursor().getName();
    
    if(name.equals("up") || name.equals("North Resize Cursor"))
      movePlayer((byte)0);
    else if(name.equals("down") || name.equals("South Resize Cursor"))
      movePlayer((byte)1);
    else if(name.equals("left") || name.equals("West Resize Cursor"))
      movePlayer((byte)2);
    else if(name.equals("right") || name.equals("East Resize Cursor"))
      movePlayer((byte)3);
  }
  
  public void mouseEntered(MouseEvent e)
  {
  }
  
  public void mouseExited(MouseEvent e)
  {
  }
  
  public void mouseDragged(MouseEvent e)
  {
  }
  
  /**
   * Picks the arrow along the larger axis of the offset from the player's corner to the mouse. An
   * offset of (10,-4) gives right, and on a tie such as (5,5) the vertical arrow wins. A zero
   * component matches no branch, so the cursor stays as it was.
   */
  public void mouseMoved(MouseEvent e)
  {
    Point evPoint=e.getPoint();
    Point ab=new Point(evPoint.x-currPPos.x,evPoint.y-currPPos.y);

    if(ab.x > 0 && ab.y > 0)
    {
      if(ab.x > ab.y)
        setCursor(rightCursor);
      else 
        setCursor(downCursor);
    }
    else if(ab.x > 0 && ab.y < 0)
    { 
      if(ab.x > Math.abs(ab.y))
        setCursor(rightCursor);
      else 
        setCursor(upCursor);
    }
    else if(ab.x < 0 && ab.y > 0)
    {
      if(Math.abs(ab.x) > ab.y) 
        setCursor(leftCursor);
      else 
        setCursor(downCursor);
    }
    else if(ab.x < 0 && ab.y < 0)
    {
      if(Math.abs(ab.x) > Math.abs(ab.y))
        setCursor(leftCursor);
      else 
        setCursor(upCursor);
    }
  }

  public static void main(String[] args)
  {
    JFrame frame = new JFrame("Labyrinth");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    Labyrinth labyrinth = new Labyrinth();

    frame.getContentPane().add(labyrinth);

    // Botones para deshacer y reiniciar; cada evento cambia si hay que deshacer
    JButton undoButton=new JButton("Undo"),resetButton=new JButton("Reset");
    // The undo button starts disabled, matching the empty stack. Each change event flips its
    // state, because events fire only when the stack switches between empty and non-empty.
    undoButton.setEnabled(false);
    undoButton.addActionListener(e -> labyrinth.undo());
    resetButton.addActionListener(e -> labyrinth.reset());
    labyrinth.addChangeListener(e -> undoButton.setEnabled(!undoButton.isEnabled()));

    JPanel buttons=new JPanel();
    buttons.add(undoButton);
    buttons.add(resetButton);
    frame.getContentPane().add(buttons,BorderLayout.SOUTH);

    frame.pack();
    frame.setVisible(true);
  }
}
