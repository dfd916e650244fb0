/*
 * Round-trips items through ItemSerializer.toJson and parseJson, and checks ExpressionParser,
 * MetaConverters and dynamic metas. Items come either from an ItemManager, whose binaries live in
 * a RAMBudgetBinaryManager under target/item-store, or from plainItem, a MapItemBuilder item with
 * URI doc-1, stamp s1, type Part and metas a=x and ext=txt. Each assertion reads a field back
 * after a conversion and compares it with what was built.
 */
package com.dalvaza.papi.enovia.commons.item;

import static org.junit.Assert.assertEquals;

import com.dalvaza.papi.enovia.commons.item.impl.RAMBudgetBinaryManager;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.collect.Iterables;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class ItemSerializerTest {
    @Test
    public void itemWithBinaryGoesToJsonAndBack() throws Exception {
        LoggerWrapper logger = LoggerWrapper.getLogger(getClass());
        // the binary store is one per process: the first caller's directory and RAM budget stay
        File repo = new File("target/item-store");
        repo.mkdirs();
        ItemManager manager = new ItemManager("json-test", 10, repo, logger);
        Item item = manager.newItemBuilder().withURI("doc-1").withStamp("s1").withType("Part")
                .withKeyValues("tags", Arrays.asList("a", "b"))
                .withBinary("master", "text/plain", "hello.txt", true, "0123456789ABCDEFGHIJ".getBytes()).build();

        // The parsed item gets its binary back through a store instance fetched under another
        // name.
        Item back = ItemSerializer.parseJson(ItemSerializer.toJson(item),
                RAMBudgetBinaryManager.getInstance(repo, 1000, logger, "json-test-2"));
        assertEquals("doc-1", back.getURI());
        assertEquals("s1", back.getStamp());
        assertEquals(Arrays.asList("Part"), Arrays.asList(Iterables.toArray(back.getTypes(), String.class)));
        assertEquals(Arrays.asList("a", "b"), Arrays.asList(Iterables.toArray(back.getValues("tags"), String.class)));
        BinaryContainer binary = Iterables.getOnlyElement(back.getBinaryContainers());
        assertEquals("hello.txt", binary.getRef().getFileName());
        assertEquals("text/plain", binary.getRef().getMimeType());
        assertEquals("0123456789ABCDEFGHIJ", new String(binary.getBytes()));
        // Gives the item back to its manager once the checks are done.
        manager.freeItem(item);
    }

    private static Item plainItem() {
        MapItemBuilder builder = new MapItemBuilder(null, "test");
        builder.withURI("doc-1").withStamp("s1").withType("Part").withKeyValue("a", "x").withKeyValue("ext", "txt");
        return builder.build();
    }

    @Test
    public void expressionsFillEachPlaceholderAndEachConverterCall() {
        // ${a} gives x and ${ext} gives txt, while the dot between them stays, so the result is
        // x.txt.
        assertEquals("x.txt", ExpressionParser.evaluate(plainItem(), "${a}.${ext}"));
        // Text outside the #name(...) call stays as written, and the call turns ${a} = x into X.
        assertEquals("toUpperCase-X", ExpressionParser.evaluate(plainItem(), "toUpperCase-#toUpperCase(${a})"));
        // URL_ENCODE turns the slash into %2F.
        assertEquals("a%2Fb", MetaConverters.URL_ENCODE.convert("a/b"));
    }

    @Test
    public void aStackedItemKeepsItsModifierAndAPlainItemItsSecurity() throws Exception {
        File repo = new File("target/item-store");
        repo.mkdirs();
        BinaryManager binaries = RAMBudgetBinaryManager.getInstance(repo, 10, LoggerWrapper.getLogger(getClass()), "json-test");
        // The modifier named renamer moves the item to doc-2 and adds the security value g1 on top
        // of the plain item.
        Item stacked = new StackItemModifier("renamer", plainItem(), binaries).changeURI("doc-2").withSecurity("g1").modify();
        // Parsed with no binary manager, the JSON gives back a StackModifiedItem that still knows
        // its modifier.
        StackModifiedItem back = (StackModifiedItem) ItemSerializer.parseJson(ItemSerializer.toJson(stacked), null);
        assertEquals("renamer", back.getModifier());
        // Wrapped in ItemWrapper, the same item is serialized as a plain item, which must still
        // carry the security value g1.
        Item plain = ItemSerializer.parseJson(ItemSerializer.toJson(new ItemWrapper(binaries, stacked)), null);
        assertEquals(Arrays.asList("g1"), Arrays.asList(Iterables.toArray(plain.getSecurity(), String.class)));
    }

    @Test
    public void dynamicMetasKeepASecondCopyOfASourceAndTheItemStamp() {
        Item item = DynamicMetaKeyValueContainer.builder(plainItem())
                .withDynamicMetas(DynamicMeta.builder().copy("a", "b").copy("a", "c", "#toUpperCase(${a})").build()).build();
        assertEquals(Arrays.asList("X", "x"), Arrays.asList(Iterables.toArray(item.getValues("c"), String.class)));
        // A custom variable leaves the source item's stamp s1 unchanged.
        assertEquals("s1", DynamicMetaKeyValueContainer.builder(plainItem()).withCustomVariable("v", "1").build().getStamp());
    }
}
