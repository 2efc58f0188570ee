/*
 * Groups icons into nested holder classes, one per group, while the outer class keeps only the
 * shared loading helper.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class PythonUltimateIcons {

  /**
   * Private but callable from the nested classes, since nested classes can reach private members
   * of their enclosing class. It loads through the outer class's class loader.
   */
  private static @NotNull Icon load(@NotNull String path, int cacheKey, int flags) {
    return IconManager.getInstance().loadRasterizedIcon(path, PythonUltimateIcons.class.getClassLoader(), cacheKey, flags);
  }

  /**
   * Each nested class initializes on its own, so using one group's icon loads only that group's
   * icons.
   */
  public static final class Appengine {

    public static final @NotNull Icon AppEngine = load("icons/com/jetbrains/appengine/appEngine.svg", 259069622, 0);
    public static final @NotNull Icon Required = load("icons/com/jetbrains/appengine/required.svg", -1608402862, 0);
  }

  public static final class Chameleon {

    public static final @NotNull Icon Chameleon = load("icons/com/jetbrains/chameleon/chameleon.svg", -2115215880, 0);
  }

  public static final class Fastapi {

    public static final @NotNull Icon FastapiLogo = load("icons/com/jetbrains/fastapi/fastapi-logo.svg", 1568271404, 0);
  }

  public static final class Flask {

    public static final @NotNull Icon FlaskLogo = load("icons/com/jetbrains/flask/flask-logo.svg", 531794197, 2);
  }

  public static final class Pyramid {

    public static final @NotNull Icon PyramidLogo = load("icons/com/jetbrains/pyramid/pyramid-logo.svg", -829603672, 0);
  }
}
