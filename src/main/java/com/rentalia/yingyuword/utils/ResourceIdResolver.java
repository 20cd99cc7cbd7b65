/*
 * Looks up resource ids in the app's own package by type and name through Resources.getIdentifier.
 * It also reads styleable values by reflection on the package's generated R$styleable class. A
 * failed lookup gives 0, or an empty array for styleable arrays, instead of throwing.
 */
package com.rentalia.yingyuword.utils;

import android.content.Context;
import android.content.res.Resources;

import java.lang.reflect.Field;

public class ResourceIdResolver {

    private Resources resources;
    private String packageName;

    /**
     * The package name is taken from the context once, so every lookup searches that package.
     */
    public ResourceIdResolver(Resources resources, Context context) {
        this.resources = resources;
        this.packageName = context.getPackageName();
    }

    /**
     * Each getter returns 0 when no resource of that type and name exists.
     */
    public int getLayoutId(String name) {
        return this.resources.getIdentifier(name, "layout", this.packageName);
    }

    public int getIdId(String name) {
        return this.resources.getIdentifier(name, "id", this.packageName);
    }

    public int getStringId(String name) {
        return this.resources.getIdentifier(name, "string", this.packageName);
    }

    public int getDrawableId(String name) {
        return this.resources.getIdentifier(name, "drawable", this.packageName);
    }

    public int getDimenId(String name) {
        return this.resources.getIdentifier(name, "dimen", this.packageName);
    }

    public int getAnimId(String name) {
        return this.resources.getIdentifier(name, "anim", this.packageName);
    }

    public int getRawId(String name) {
        return this.resources.getIdentifier(name, "raw", this.packageName);
    }

    /**
     * Meant for int entries of R$styleable, such as attribute indexes; a name that refers to an
     * int[] field fails the Integer cast.
     */
    public int getStyleableId(String name) {
        Object value = findStyleableField(name);
        if (value == null)
            return 0;

        return (Integer) value;
    }

    public int[] getStyleableIds(String name) {
        Object value = findStyleableField(name);
        if (value == null)
            return new int[0];

        return (int[]) value;
    }

    /**
     * Scans the public fields for an exact name match and reads the static value. Any failure,
     * including a missing R class, is swallowed and yields null.
     */
    private Object findStyleableField(String name) {
        try {
            Class clazz = Class.forName(this.packageName + ".R$styleable");
            for (Field field : clazz.getFields()) {
                if (field.getName().equals(name))
                    return field.get(null);
            }
        } catch (Throwable throwable) {
        }
        return null;
    }

}
