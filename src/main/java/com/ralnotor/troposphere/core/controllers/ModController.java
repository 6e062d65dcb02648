/*
 * Builds in its constructor the module object whose class is the concrete subclass's second type
 * argument, and fills that object's annotated fields from config paths passed through getAddress.
 * A field may carry several Config annotations, handled in a fixed order: struct, boolean, array,
 * URL, string, then font. Struct fields are filled recursively by the same rules.
 * NavigationManager.start builds each such controller once and calls init.
 */
package com.ralnotor.troposphere.core.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ConfigArray;
import com.ralnotor.troposphere.interfaces.ConfigBoolean;
import com.ralnotor.troposphere.interfaces.ConfigFont;
import com.ralnotor.troposphere.interfaces.ConfigString;
import com.ralnotor.troposphere.interfaces.ConfigStruct;
import com.ralnotor.troposphere.interfaces.ConfigUrl;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Font;
import com.ralnotor.troposphere.utils.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * A controller that is made at start for its config entry; its module object M is filled from that
 * entry through the Config annotations on M's fields.
 */
public abstract class ModController<V extends View, M> extends BaseController<V> {
    private final M mod;

    /**
     * createMod runs before the subclass's own field initializers and constructor body, so nothing
     * it uses may rely on them.
     */
    public ModController(NavigationManager manager) {
        super(manager);
        mod = createMod();
    }

    public M getMod() {
        return mod;
    }

    public void init() {
    }

    /**
     * The preferences are named after the concrete class, so each controller type has its own
     * store.
     */
    public SharedPreferences prefs() {
        return getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
    }

    @SuppressWarnings("unchecked")
    private M createMod() {
        try {
            // The concrete class must extend ModController directly with real type arguments, e.g.
            // X extends ModController<TextView, XMod> gives XMod; a subclass of X makes this cast
            // throw ClassCastException, which is not caught.
            Class<?> type = (Class<?>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[1];
            // M needs a no-argument constructor; without one an IllegalStateException names the
            // controller class.
            Object result = type.getDeclaredConstructor().newInstance();
            fill(result);
            return (M) result;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to create the module of " + getClass().getName(), e);
        }
    }

    // Every path, nested structs included, is read from this controller's own config entry.
    private void fill(Object target) throws ReflectiveOperationException {
        // getDeclaredFields gives only the fields declared on this class, so inherited fields are
        // not filled.
        for (Field field : target.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            ConfigStruct struct = field.getAnnotation(ConfigStruct.class);
            if (struct != null) {
                String path = getAddress(struct.path());
                // A missing optional struct leaves the field at its initializer value.
                if (Config.opt(path) != null) {
                    Object value = field.getType().getDeclaredConstructor().newInstance();
                    fill(value);
                    field.set(target, value);
                } else if (!struct.isOptional()) {
                    // The result is discarded; the call is made so that Config reports the missing
                    // required path.
                    Config.get(path);
                }
            }
            ConfigBoolean bool = field.getAnnotation(ConfigBoolean.class);
            if (bool != null) {
                String path = getAddress(bool.path());
                // An optional flag falls back to defaultValue; a required one is read with
                // getBoolean.
                field.set(target, bool.isOptional() ? Config.opt(path, bool.defaultValue()) : Config.getBoolean(path));
            }
            ConfigArray array = field.getAnnotation(ConfigArray.class);
            if (array != null) {
                String path = getAddress(array.path());
                if (isPresent(path, array.isOptional())) {
                    JSONArray items = Config.getArray(path);
                    List<Object> list = new ArrayList<>();
                    // A null array gives an empty list; each element must be a JSON object and
                    // classType needs a public (JSONObject) constructor.
                    for (int i = 0; items != null && i < items.length(); i++) {
                        list.add(array.classType().getConstructor(JSONObject.class).newInstance(items.getJSONObject(i)));
                    }
                    field.set(target, list);
                }
            }
            ConfigUrl url = field.getAnnotation(ConfigUrl.class);
            if (url != null) {
                String path = getAddress(url.path());
                if (isPresent(path, url.isOptional())) {
                    field.set(target, Config.getURL(path));
                }
            }
            ConfigString string = field.getAnnotation(ConfigString.class);
            if (string != null) {
                String path = getAddress(string.path());
                if (isPresent(path, string.isOptional())) {
                    field.set(target, Config.getString(path));
                } else if (!string.defaultValue().isEmpty()) {
                    field.set(target, string.defaultValue());
                }
            }
            ConfigFont font = field.getAnnotation(ConfigFont.class);
            if (font != null) {
                String path = getAddress(font.path());
                if (isPresent(path, font.isOptional())) {
                    field.set(target, new Font(Config.getJSONObject(path), false));
                }
            }
        }
    }

    // A required value is read even when missing, so that Config reports the missing key.
    private static boolean isPresent(String path, boolean isOptional) {
        // A required path returns true even when missing; an optional one only when Config has a
        // value.
        return !isOptional || Config.opt(path) != null;
    }
}
