package Util;

import java.awt.Point;
import java.util.HashMap;

// Grafo con pesos: cada vertice guarda el peso de sus aristas
public class Graph
{
  protected HashMap edges;

  public Graph()
  {
    edges=new HashMap();
  }

  // Guarda copias: quien llama cambia sus puntos despues
  public void addVertex(Point v)
  {
    edges.put(new Point(v),new HashMap());
  }

  public void addEdge(Point a,Point b,int weight)
  {
    // Stores a single direction only, so b to a needs its own call.
    setEdgeWeight(a,b,weight);
  }

  public void setEdgeWeight(Point a,Point b,int weight)
  {
    ((HashMap)edges.get(a)).put(new Point(b),Integer.valueOf(weight));
  }

  // 0 puerta abierta, 1 cerrada
  public int getEdgeWeight(Point a,Point b)
  {
    // Fails with NullPointerException when a is unknown or no edge from a to b was set.
    return ((Integer)((HashMap)edges.get(a)).get(b)).intValue();
  }
}
