/*
 * Holds sixteen icon constants, all loaded eagerly when the class initializes, so the first use of
 * any one of them loads every icon in the list. Each initializer hands the private helper a path
 * under one resource folder, a cache key and a flag value, and the helper delegates to the shared
 * icon manager.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class PythonJupyterIcons {

  /**
   * These initializers can call load even though it is declared further down, because Java's
   * forward-reference rule covers only fields, not methods.
   */
  public static final @NotNull Icon AddJupyterConnection = load("icons/com.jetbrains.python.jupyter/addJupyterConnection.svg", -400108789, 2);
  public static final @NotNull Icon ClearOutputs = load("icons/com.jetbrains.python.jupyter/clearOutputs.svg", 1204293107, 2);
  public static final @NotNull Icon Jupyter = load("icons/com.jetbrains.python.jupyter/jupyter.svg", 844949344, 0);
  public static final @NotNull Icon JupyterNotebookRunning = load("icons/com.jetbrains.python.jupyter/jupyterNotebookRunning.svg", -377170836, 0);
  public static final @NotNull Icon JupyterRunning = load("icons/com.jetbrains.python.jupyter/jupyterRunning.svg", 1064053896, 0);
  public static final @NotNull Icon Kernel = load("icons/com.jetbrains.python.jupyter/kernel.svg", 684347118, 2);
  public static final @NotNull Icon MergeCellAbove = load("icons/com.jetbrains.python.jupyter/mergeCellAbove.svg", 676921327, 2);
  public static final @NotNull Icon MergeCellBelow = load("icons/com.jetbrains.python.jupyter/mergeCellBelow.svg", 200974198, 2);
  public static final @NotNull Icon MergeCells = load("icons/com.jetbrains.python.jupyter/mergeCells.svg", 932676697, 2);
  public static final @NotNull Icon RestartKernel = load("icons/com.jetbrains.python.jupyter/restartKernel.svg", 591648876, 2);
  public static final @NotNull Icon RunAndAdd = load("icons/com.jetbrains.python.jupyter/runAndAdd.svg", 749020897, 2);
  public static final @NotNull Icon RunAndSelect = load("icons/com.jetbrains.python.jupyter/runAndSelect.svg", -201676548, 2);
  public static final @NotNull Icon RunningPythonNotebook = load("icons/com.jetbrains.python.jupyter/runningPythonNotebook.svg", 1950441214, 0);
  public static final @NotNull Icon SplitCell = load("icons/com.jetbrains.python.jupyter/splitCell.svg", 1092458012, 2);
  public static final @NotNull Icon StatusBarJupyter = load("icons/com.jetbrains.python.jupyter/statusBarJupyter.svg", -129550756, 0);
  public static final @NotNull Icon ToolWindowJupyter = load("icons/com.jetbrains.python.jupyter/toolWindowJupyter.svg", -1182924832, 2);

  /**
   * Uses this class's class loader so the paths resolve against resources packaged with this
   * class. The cache key and the flags, 0 or 2 here, are forwarded as given.
   */
  private static @NotNull Icon load(@NotNull String path, int cacheKey, int flags) {
    return IconManager.getInstance().loadRasterizedIcon(path, PythonJupyterIcons.class.getClassLoader(), cacheKey, flags);
  }
}
