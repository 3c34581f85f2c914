/*
 * Maps a parsed element tree onto a new Java object by reflection, where each field declared by
 * the target class takes its value from the child element of the same name. String fields take the
 * element text. List fields get one object per child element, built as the list's type argument.
 * Other types recurse into objectFromElement. Values built by recursion are assigned through
 * setVariable.
 */
package com.quarofen.core.document.handling.document.object;

import com.quarofen.core.document.model.document.element.Element;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class XMLObjectHandler 
{        
    @SuppressWarnings("unchecked")
    public static <T> T objectFromElement(Element root, Class<?> cls) throws Exception
    {
        // The class needs an accessible no-argument constructor; a failure here reaches the
        // caller. Failures while mapping fields are only printed, and they end the loop with the
        // fields set so far.
        T clsInstance = (T) cls.newInstance();
        if(root!=null)
        {
            try
            {
                Field vars[]=cls.getDeclaredFields();
                for(Field var:vars)
                {
                    if(root.getElementByName(var.getName())==null)
                    {
                        continue;
                    }
                    Element el = root.getElementByName(var.getName());
                    var.setAccessible(true);
                    if(var.getType().equals(String.class))
                    {
                       // This assignment bypasses setVariable, so private String fields are filled
                       // as well.
                       var.set(clsInstance, el.getContent());
                    } 
                    else if(var.getType().equals(Integer.class) 
                            || var.getType().equals(boolean.class)
                            || var.getType().equals(Boolean.class) 
                            || var.getType().equals(int.class))
                    {
                        // integer and boolean fields are not mapped
                        continue;
                    }
                    else if(var.getType().equals(List.class)&& var!=null)
                    {
                        // Only the first type argument is used. For example, a List<Item> field
                        // whose element has three children becomes a list of three Item objects,
                        // each built from one child.
                        List<Class<?>> classArray = getGenericClasses(var);
                    	Class<?> genericCls = classArray.get(0);
                        List<Object> list = new ArrayList<Object>();
                        for(Element element : el.getElements()) 
                        {
                            list.add(objectFromElement(element, genericCls));
                        }
                        // With primitive false, setVariable stores the list unchanged, and only
                        // when the field is public.
                        clsInstance = (T) setVariable(clsInstance, var,list,false);
                    }
                    else if(var!=null )
                    {	
                        clsInstance = (T) setVariable(clsInstance, var,objectFromElement(el,var.getType()),false);
                    }
                }
            }
            catch(Exception e)
            {
            	e.printStackTrace();
            }
        }
        return clsInstance;
    }

    /**
     * Assigns only public fields and returns the instance it received. When primitive is true, the
     * value is first converted to the field's type.
     */
    public static Object setVariable(Object clsInstance, Field var, Object value, boolean primitive)
    {
        try
        {
            var.setAccessible(true);
            if (Modifier.isPublic(var.getModifiers())) 
            {
                if(primitive==false)
                {
                    var.set(clsInstance, value);
                }
                else if(var.getType().equals(boolean.class))
                {              
                    // Example: "yes", "on" or "TRUE" give true; anything else, including a null
                    // value rendered as the text null, gives false.
                    var.set(clsInstance, BooleanUtils.toBoolean(String.valueOf(value)));
                }
                else if(var.getType().equals(String.class))
                {             
                    var.set(clsInstance, StringUtils.isEmpty((String)value)?"":(String)value);
                }
                else if(var.getType().equals(Integer.class)||var.getType().equals(int.class))
                {              
                    // Both 42 and "42" store 42; text that is not a number throws, which is
                    // printed and leaves the field unchanged.
                    var.set(clsInstance, Integer.parseInt(String.valueOf(value)));
                }
                else if (Modifier.isPublic(var.getModifiers())) 
                {
                    var.set(clsInstance, var.getType().cast(value));
                }
            }
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        return clsInstance;
    }
    
    public static List<Class<?>> getGenericClasses(Field classElement)
    {
        List<Class<?>> array=new ArrayList<Class<?> >();
        // This cast needs a parameterized declaration such as List<Item>, and each type argument
        // must be a plain class; a raw List or a nested generic throws here.
        ParameterizedType pt = (ParameterizedType) classElement.getGenericType();
        for (Type t: pt.getActualTypeArguments()) 
        {
            array.add((Class<?>) t);
        }
        return array;
    }

}
