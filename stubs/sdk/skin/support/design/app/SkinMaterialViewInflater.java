/*
 * Stand-in for skin-support-design's SkinMaterialViewInflater (material widgets). A plain object
 * that SkinCompatManager keeps; no view replacement is done.
 */
package skin.support.design.app;

import skin.support.app.SkinLayoutInflater;

public class SkinMaterialViewInflater implements SkinLayoutInflater {
}
