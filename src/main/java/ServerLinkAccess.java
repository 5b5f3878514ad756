/**
 * Declares an empty class that the reader and writer constructors accept.
 */
public final class ServerLinkAccess {
}
