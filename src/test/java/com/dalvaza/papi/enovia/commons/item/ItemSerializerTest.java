package com.dalvaza.papi.enovia.commons.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvaza.papi.enovia.commons.item.impl.FileBinaryContainer;
import com.dalvaza.papi.enovia.commons.item.impl.RAMBudgetBinaryManager;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.collect.Iterables;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ItemSerializerTest {
    @Rule
    public TemporaryFolder repo = new TemporaryFolder();

    @Test
    public void itemWithBinaryOverTheRamBudgetGoesToJsonAndBack() throws Exception {
        LoggerWrapper logger = LoggerWrapper.getLogger(getClass());
        ItemManager manager = new ItemManager("json-test", 10, repo.getRoot(), logger);
        Item item = manager.newItemBuilder().withURI("doc-1").withStamp("s1").withType("Part")
                .withKeyValues("tags", Arrays.asList("a", "b"))
                .withBinary("master", "text/plain", "hello.txt", true, "0123456789ABCDEFGHIJ".getBytes()).build();
        // 20 bytes do not fit a 10-byte RAM budget
        assertTrue(Iterables.getOnlyElement(item.getBinaryContainers()) instanceof FileBinaryContainer);

        Item back = ItemSerializer.parseJson(ItemSerializer.toJson(item),
                RAMBudgetBinaryManager.getInstance(repo.getRoot(), 1000, logger, "json-test-2"));
        assertEquals("doc-1", back.getURI());
        assertEquals("s1", back.getStamp());
        assertEquals(Arrays.asList("Part"), Arrays.asList(Iterables.toArray(back.getTypes(), String.class)));
        assertEquals(Arrays.asList("a", "b"), Arrays.asList(Iterables.toArray(back.getValues("tags"), String.class)));
        BinaryContainer binary = Iterables.getOnlyElement(back.getBinaryContainers());
        assertEquals("hello.txt", binary.getRef().getFileName());
        assertEquals("text/plain", binary.getRef().getMimeType());
        assertEquals("0123456789ABCDEFGHIJ", new String(binary.getBytes()));
        manager.freeItem(item);
    }
}
