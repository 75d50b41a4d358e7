/*
 * Stand-in for skin-support's SkinCompatSupportable: a view that re-reads its skin colours when
 * SkinCompatActivity.updateSkin() calls applySkin().
 */
package skin.support.widget;

public interface SkinCompatSupportable {
    void applySkin();
}
