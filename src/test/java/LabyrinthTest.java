import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import Util.Door;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;

import org.junit.Test;

// Juega como un jugador: apunta con el raton y hace clic
public class LabyrinthTest
{
  // Espera a que se cumpla la condicion, 5 s como mucho
  static void waitFor(BooleanSupplier condition) throws InterruptedException
  {
    long end=System.currentTimeMillis()+5000;
    while(!condition.getAsBoolean())
    {
      // Fails instead of hanging when the condition never holds.
      assertTrue("time-out",System.currentTimeMillis()<end);
      Thread.sleep(5);
    }
  }

  // Apunta junto al jugador (U arriba, D abajo, L izquierda, R derecha),
  // hace clic y espera a que llegue
  static void play(Labyrinth lab,String moves) throws InterruptedException
  {
    // Aims 20 px past the player along the move and 6 px across it. The order matches "UDLR" and
    // the cursor array.
    int[] dx={6,6,-20,20},dy={-20,20,6,6};
    Cursor[] cursors={Labyrinth.upCursor,Labyrinth.downCursor,
                      Labyrinth.leftCursor,Labyrinth.rightCursor};
    for(int i=0;i<moves.length();i++)
    {
      int d="UDLR".indexOf(moves.charAt(i));
      int x=lab.currPPos.x+dx[d],y=lab.currPPos.y+dy[d];
      // Hovering comes first, so the cursor picked for that point is checked before the click.
      lab.mouseMoved(new MouseEvent(lab,MouseEvent.MOUSE_MOVED,0,0,x,y,0,false));
      assertSame(cursors[d],lab.getCursor());
      lab.mouseClicked(new MouseEvent(lab,MouseEvent.MOUSE_CLICKED,0,0,x,y,1,false));
      // Waits for the walk to end, so the next aim starts from the reached room.
      waitFor(() -> lab.player.getState()==0);
    }
  }

  static void undo(Labyrinth lab) throws InterruptedException
  {
    lab.undo();
    waitFor(() -> !lab.undo);
  }

  static int weight(Labyrinth lab,int x1,int y1,int x2,int y2)
  {
    return lab.labyrinth.getEdgeWeight(new Point(x1,y1),new Point(x2,y2));
  }

  @Test
  public void aimAndMove() throws Exception
  {
    Labyrinth lab=new Labyrinth();
    play(lab,"R");
    assertEquals(new Point(1,8),lab.player.getGraphPosition());
    // (1*30+9, 8*30+24), the pixel position of room (1,8).
    assertEquals(new Point(39,264),lab.currPPos);
    // The door just crossed is now closed.
    assertEquals(1,weight(lab,0,8,1,8));
    waitFor(() -> lab.activeDoors.isEmpty());
    // (30,270) lies in the vertical bar of the door image placed at (23,263) for edge (0,8)-(1,8).
    assertTrue(lab.bi2.getRGB(30,270)!=Labyrinth.BACKGROUND.getRGB(30,270));

    // La puerta cerrada detras y la pared exterior solo lo giran
    play(lab,"LD");
    assertEquals(new Point(1,8),lab.player.getGraphPosition());
  }

  @Test
  public void specialDoorOpensAfterEightCrossings() throws Exception
  {
    Labyrinth lab=new Labyrinth();
    play(lab,"UUUUUURD");
    assertEquals(0,((Door)lab.specialDoors.get(3)).getState());
    assertEquals(0,weight(lab,0,3,1,3));

    // Abierta no deja rastro en ninguno de los dos buffers
    waitFor(() -> lab.activeDoors.isEmpty());
    // Sampled over about 100 ms, so a later repaint cannot bring the bar back unnoticed.
    for(int i=0;i<20;i++,Thread.sleep(5))
      assertEquals(Labyrinth.BACKGROUND.getRGB(30,120),lab.bi2.getRGB(30,120));

    // La salida sigue cerrada mientras otra puerta especial lo este
    lab.openSpecialDoorAt(new Point(8,0));
    assertEquals(1,((Door)lab.specialDoors.get(1)).getState());
    assertEquals(1,weight(lab,8,0,9,0));
  }

  @Test
  public void routeWins() throws Exception
  {
    Labyrinth lab=new Labyrinth();
    play(lab,"UUUUUURDDDDDRUURUUUULLDRUURDRDDLLDRRDDDDLURRRRRDLUUUUULDDLUUUURURDDDRUUUR");
    assertEquals(Labyrinth.endPoint,lab.player.getGraphPosition());

    undo(lab);
    assertEquals(Labyrinth.endPoint,lab.player.getGraphPosition());

    // El panel pinta el cartel, que crece desde la izquierda de su recuadro
    BufferedImage shot=new BufferedImage(300,300,BufferedImage.TYPE_INT_ARGB);
    lab.setSize(300,300);
    waitFor(() ->
    {
      lab.paint(shot.createGraphics());
      // Waits until the growing banner covers panel pixel (40,150).
      return shot.getRGB(40,150)==Labyrinth.WIN.getRGB(4,37);
    });
  }

  @Test
  public void undoStepsBack() throws Exception
  {
    Labyrinth lab=new Labyrinth();
    int[] events={0};
    lab.addChangeListener(e -> events[0]++);
    play(lab,"UUUUUURD");
    assertEquals(1,events[0]);

    // Deshacer el paso que abrio la puerta especial la vuelve a cerrar
    undo(lab);
    assertEquals(new Point(1,2),lab.player.getGraphPosition());
    assertEquals(0,weight(lab,1,2,1,3));
    assertEquals(1,((Door)lab.specialDoors.get(3)).getState());
    assertEquals(1,weight(lab,0,3,1,3));

    // The other seven moves of the route, back to the start.
    for(int i=0;i<7;i++)
      undo(lab);
    assertEquals(new Point(0,8),lab.player.getGraphPosition());
    assertEquals(2,events[0]);
  }

  @Test
  public void resetRestoresStart() throws Exception
  {
    Labyrinth lab=new Labyrinth();
    int[] events={0};
    lab.addChangeListener(e -> events[0]++);
    play(lab,"UUUUUURD");
    lab.reset();
    waitFor(() -> !lab.reset);
    assertEquals(new Point(0,8),lab.player.getGraphPosition());
    assertTrue(lab.undoStack.isEmpty());
    assertEquals(2,events[0]);

    // Solo las ocho puertas especiales interiores quedan cerradas, y la salida
    int closed=0;
    for(int x=0;x<9;x++)
      for(int y=0;y<9;y++)
        closed+=(x<8?weight(lab,x,y,x+1,y):0)+(y<8?weight(lab,x,y,x,y+1):0);
    assertEquals(8,closed);
    for(int i=0;i<lab.specialDoors.size();i++)
    {
      Door door=(Door)lab.specialDoors.get(i);
      assertEquals(1,door.getState());
      assertEquals(1,lab.labyrinth.getEdgeWeight(door.getEdge()[0],door.getEdge()[1]));
    }
  }
}
