/*
 * Drives private ExerciseView members by reflection with no workbench running. A required file is
 * put straight into the view's caption map, and a workspace file is imitated with a dynamic proxy.
 */
package com.ixrilor.eclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.junit.jupiter.api.Test;

/**
 * The file contents that the view hands on: to a drag out of the required-files list, and to Submit.
 */
class ExerciseViewTest {

    final ExerciseView view = new ExerciseView();

    @Test
    @SuppressWarnings("unchecked")
    void requiredFileDraggedOutHoldsExactlyItsText() throws Exception {
        String data = "public class Calc {\n}\n";
        ((Map<String, Map.Entry<String, String>>) field("reqFilesByCaption").get(view)).put("Calc.java", Map.entry("Calc.java", data));
        Path file = Paths.get((String) call("createTempFileForDrag", String.class, "Calc.java"));
        assertEquals(data, Files.readString(file));
        Files.delete(file);
        // Deleting the parent expects the drag file to be written alone in a new folder, because
        // deleting a folder that still holds files throws.
        Files.delete(file.getParent());
    }

    @Test
    void emptyFileIsSubmittedEmpty() throws Exception {
        field("projecttype").set(view, "java");
        // Methods other than getContents return the string "UTF-8", so a method with a non-String
        // return type would throw ClassCastException here.
        IFile empty = (IFile) Proxy.newProxyInstance(IFile.class.getClassLoader(), new Class<?>[] { IFile.class },
            (proxy, method, args) -> method.getName().equals("getContents") ? new ByteArrayInputStream(new byte[0]) : "UTF-8");
        assertEquals("", call("getFileContents", IFile.class, empty));
    }

    private static Field field(String name) throws Exception {
        Field field = ExerciseView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private Object call(String name, Class<?> type, Object arg) throws Exception {
        Method method = ExerciseView.class.getDeclaredMethod(name, type);
        method.setAccessible(true);
        return method.invoke(view, arg);
    }
}
