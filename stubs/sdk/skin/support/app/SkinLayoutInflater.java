/*
 * Stand-in for skin-support's SkinLayoutInflater: the type of the inflaters handed to
 * SkinCompatManager.addInflater. Here they are plain markers the manager keeps; views are not
 * replaced at inflation.
 */
package skin.support.app;

public interface SkinLayoutInflater {
}
