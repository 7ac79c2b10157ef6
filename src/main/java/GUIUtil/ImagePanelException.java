package GUIUtil;

// Error al dibujar sobre un ImagePanel
public class ImagePanelException extends RuntimeException
{
  /**
   * Unchecked, so callers of overlay need not declare or catch it.
   */
  public ImagePanelException(String message)
  {
    super(message);
  }
}
