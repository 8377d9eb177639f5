/*
 * Copies the shipped param.dat into a temp file with parameter 2 removed, passes that path to
 * RSServer.Initiate, and checks that ParamItem.New now refuses id 2 while still accepting id 1.
 * This test runs in a JVM of its own, so the changed dictionary does not reach the other tests.
 */
package com.dornera.sdk.netdevice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** A dictionary file given to RSServer.Initiate(port, path); runs in a JVM of its own. */
class ParamFileTest {

    @Test
    @SuppressWarnings("unchecked")
    void initiateReadsTheDictionaryFromTheGivenPath() throws Exception {
        File file = File.createTempFile("param", ".dat");
        file.deleteOnExit();
        // Reads the compiled copy under target/classes, so the build must have copied the resource
        // there first.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream("target/classes/param.dat"));
             ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            Map<Integer, ParamItem> map = (Map<Integer, ParamItem>) in.readObject();
            map.remove(2);
            out.writeObject(map);
        }
        // start is never called here; the call is made only to load the dictionary from the given
        // path.
        RSServer.Initiate(0, file.getPath());

        assertEquals("参数编号不存在", assertThrows(Exception.class, () -> ParamItem.New(2, "60")).getMessage());
        assertEquals("1", ParamItem.New(1, "1").getValue());
    }
}
