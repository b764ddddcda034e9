package eltanor;

/**
 * An entry the user made cannot be used; the title names the entry, the message says why.
 */
public class EltanorEntryException extends RuntimeException
{
    private final String title;

    public EltanorEntryException (String title, String message) {
        super(message);
        this.title = title;
    }

    public String getTitle () {
        return title;
    }
}
