package unnamed;

/**
 * Element type of ArenaTables' arrays; nothing calls a member of it.
 */
public final class Sprite {
}
