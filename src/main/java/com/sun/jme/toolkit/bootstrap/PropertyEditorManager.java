/*
 * Keeps one shared PropertyEditor per registered type and hands it out by reflected type. create
 * fills the table with editors for primitives, strings, arrays, files, maps, images, AWT geometry,
 * colours and log4j loggers. findEditor looks up a plain class directly, or a parameterized type
 * by its raw class, and tells generic-aware editors which type arguments apply. setClassLoader has
 * to come before create, because the image and icon editors receive the loader when they are
 * built.
 */
package com.sun.jme.toolkit.bootstrap;

import com.sun.jme.toolkit.propertyeditors.BoolEditor;
import com.sun.jme.toolkit.propertyeditors.BufferedImageEditor;
import com.sun.jme.toolkit.propertyeditors.ByteEditor;
import com.sun.jme.toolkit.propertyeditors.CharEditor;
import com.sun.jme.toolkit.propertyeditors.ColorEditor;
import com.sun.jme.toolkit.propertyeditors.DimensionEditor;
import com.sun.jme.toolkit.propertyeditors.DoubleEditor;
import com.sun.jme.toolkit.propertyeditors.FileEditor;
import com.sun.jme.toolkit.propertyeditors.FloatEditor;
import com.sun.jme.toolkit.propertyeditors.IconEditor;
import com.sun.jme.toolkit.propertyeditors.ImageEditor;
import com.sun.jme.toolkit.propertyeditors.IntArrayEditor;
import com.sun.jme.toolkit.propertyeditors.IntEditor;
import com.sun.jme.toolkit.propertyeditors.LoggerEditor;
import com.sun.jme.toolkit.propertyeditors.LongEditor;
import com.sun.jme.toolkit.propertyeditors.MapEditor;
import com.sun.jme.toolkit.propertyeditors.PointEditor;
import com.sun.jme.toolkit.propertyeditors.RectangleEditor;
import com.sun.jme.toolkit.propertyeditors.ShortEditor;
import com.sun.jme.toolkit.propertyeditors.StringArrayEditor;
import com.sun.jme.toolkit.propertyeditors.StringEditor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.beans.PropertyEditor;
import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

import org.apache.log4j.Logger;

public class PropertyEditorManager {
    private static final Logger LOGGER = Logger.getLogger( PropertyEditorManager.class );

    /**
     * Keyed by exact class. Primitives are registered as boolean.class and so on, so wrapper types
     * and subclasses such as HashMap find no editor and get null.
     */
    private Map<Class, PropertyEditor> map = new HashMap<Class, PropertyEditor>();
    private ClassLoader classLoader;

    public void setClassLoader( ClassLoader classLoader ) {
        this.classLoader = classLoader;
    }

    public void create() {
        LOGGER.info( "Registering custom property editors" );

        registerEditor( boolean.class, new BoolEditor() );
        registerEditor( byte.class, new ByteEditor() );
        registerEditor( short.class, new ShortEditor() );
        registerEditor( int.class, new IntEditor() );
        registerEditor( long.class, new LongEditor() );
        registerEditor( float.class, new FloatEditor() );
        registerEditor( double.class, new DoubleEditor() );
        registerEditor( char.class, new CharEditor() );

        registerEditor( String.class, new StringEditor() );
        registerEditor( int[].class, new IntArrayEditor() );
        registerEditor( String[].class, new StringArrayEditor() );

        registerEditor( File.class, new FileEditor() );
        registerEditor( Map.class, new MapEditor( this ) );

        registerEditor( Icon.class, new IconEditor( classLoader ) );
        registerEditor( Image.class, new ImageEditor( classLoader ) );
        registerEditor( BufferedImage.class, new BufferedImageEditor( classLoader ) );

        registerEditor( Color.class, new ColorEditor() );
        registerEditor( Dimension.class, new DimensionEditor() );
        registerEditor( Point.class, new PointEditor() );
        registerEditor( Rectangle.class, new RectangleEditor() );
        registerEditor( Logger.class, new LoggerEditor() );
    }

    /**
     * A later registration for the same class replaces the earlier editor.
     */
    private void registerEditor( Class aClass, PropertyEditor editor ) {
        map.put( aClass, editor );
    }

    /**
     * Each editor is one shared instance, so type parameters set here stay until the next
     * findEditor call. The plain-class branch clears them so that a lookup of raw Map doesn't
     * reuse the arguments of an earlier Map<String,Integer>. Unregistered types give null.
     */
    public PropertyEditor findEditor( Type type ) {
        PropertyEditor editor = null;
        if( type instanceof Class ) {
            editor = map.get( ( Class) type );
            if( editor instanceof GenericsPropertyEditorSupport ) {
                GenericsPropertyEditorSupport genericsPropertyEditorSupport =
                        ( GenericsPropertyEditorSupport ) editor;
                genericsPropertyEditorSupport.clearParameters();
            }
        } else {
            // Any non-Class type is cast to ParameterizedType, so an array or variable type fails
            // here with ClassCastException.
            ParameterizedType genericType = (ParameterizedType)type;
            editor = map.get( (Class ) genericType.getRawType() );
            if( editor instanceof GenericsPropertyEditorSupport ) {
                GenericsPropertyEditorSupport genericsPropertyEditorSupport =
                        ( GenericsPropertyEditorSupport ) editor;
                genericsPropertyEditorSupport.setClassParameters(
                        ReflectionUtils.fieldGenericParameters( type ));
            }
        }
        return editor;
    }
}
