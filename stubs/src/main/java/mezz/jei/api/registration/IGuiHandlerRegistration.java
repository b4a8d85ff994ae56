// Stand-in for the host: a plain skeleton of the class the mod uses, not the real one.
package mezz.jei.api.registration;

public class IGuiHandlerRegistration {
}
