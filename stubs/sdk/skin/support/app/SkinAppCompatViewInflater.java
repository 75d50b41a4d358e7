/*
 * Stand-in for skin-support's SkinAppCompatViewInflater (basic widgets). A plain object that
 * SkinCompatManager keeps; no view replacement is done.
 */
package skin.support.app;

public class SkinAppCompatViewInflater implements SkinLayoutInflater {
}
