// Stand-in for the host: a plain skeleton of the class the mod uses, not the real one.
package software.bernie.geckolib.util;

public class GeckoLibUtil {
}
