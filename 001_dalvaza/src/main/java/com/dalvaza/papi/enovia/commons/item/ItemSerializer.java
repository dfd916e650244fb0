/*
 * Converts Item objects to and from JSON, and writes a readable dump of one to a logger. Writing
 * goes from the public toJson overloads through toJsonObject, which picks a flat layout for
 * ordinary items or a stacked layout for StackModifiedItem and records the choice under
 * serializationMethod. Reading goes from parseJson through parseJsonObject, which branches on that
 * key and rebuilds either a MapItem or a StackModifiedItem. A stacked item embeds its source item
 * as a nested object, so both directions recurse once for each level of stacking. Binary payloads
 * travel as Base64 text and are turned back into containers by the supplied BinaryManager.
 */
package com.dalvaza.papi.enovia.commons.item;

import com.dalvaza.papi.enovia.commons.helpers.MapHelper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonWriter;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Helper to manage JSON serialization of items
 * 
 */
public final class ItemSerializer {

    // Forbidden constructor
    private ItemSerializer() {
        // Thrown so that even reflective construction fails; every member of the class is static.
        throw new IllegalAccessError("Forbidden");
    }

    /**
     * Written by name under serializationMethod and read back with valueOf, so renaming a constant
     * makes JSON written under the old name unreadable, because valueOf throws
     * IllegalArgumentException for an unknown name.
     */
    private static enum SerializationMethod {
        /**
         * The default serialization method
         */
        DEFAULT,
        /**
         * The serialization method used in case of stack modified items.
         */
        STACKED;
    }

    // Serialization methods
    private static final String JSON_METHOD_ATTRIBUTE = "serializationMethod";

    // Common attributes

    private static final String URI_ATTRIBUTE = "uri";
    private static final String ID_ATTRIBUTE = "id";

    private static final String STAMP_ATTRIBUTE = "stamp";
    private static final String TYPE_ATTRIBUTE = "type";
    private static final String SOURCE_ATTRIBUTE = "source";
    /**
     * classId records the runtime class name on write; the parsing methods here never read it and
     * choose the class from serializationMethod alone.
     */
    private static final String CLASS_ID_ATTRIBUTE = "classId";

    /**
     * Used by both layouts; in the stacked layout it holds the stacked item's own security, apart
     * from the security inside sourceItem.
     */
    private static final String SECURITY_ARRAY = "security";

    // MetaData
    private static final String KEY_VALUES_ATTRIBUTE = "keyValues";
    private static final String KEY_ATTRIBUTE = "key";
    private static final String VALUES_ATTRIBUTE = "values";
    // Links
    private static final String LINKS_ATTRIBUTE = "links";
    private static final String LINK_NAME_ATTRIBUTE = "linkName";
    private static final String LINK_FROM_ATTRIBUTE = "linkFromUri";
    private static final String LINK_TO_ATTRIBUTE = "linkToUri";

    // Binaries
    private static final String BINARIES_ATTRIBUTE = "binaries";
    /**
     * Holds the binary's bytes as Base64 text, which parseBinaries decodes back to bytes.
     */
    private static final String BINARY_DATAS_ATTRIBUTE = "datas";
    private static final String BINARY_NAME_ATTRIBUTE = "name";
    private static final String BINARY_FILE_NAME_ATTRIBUTE = "fileName";
    private static final String BINARY_MIME_TYPE_ATTRIBUTE = "mimeType";
    private static final String BINARY_MASTER_ATTRIBUTE = "master";

    // Modified items
    private static final String MODIFIED_MODIFIER_ATTRIBUTE = "modifier";
    /**
     * These keys belong only to the stacked layout and carry what the modifier changed, not the
     * full state of the item.
     */
    private static final String MODIFIED_URI_ATTRIBUTE = "modifiedUri";
    private static final String MODIFIED_STAMP_ATTRIBUTE = "modifiedStamp";
    private static final String MODIFIED_TYPE_ATTRIBUTE = "modifiedType";
    private static final String MODIFIED_DELETED_KEY_VALUES_ATTRIBUTE = "modifiedDeletedKeyValues";
    private static final String MODIFIED_ADDED_KEY_VALUES_ATTRIBUTE = "modifiedAddedKeyValues";
    private static final String MODIFIED_LINKS_ATTRIBUTE = "modifiedAddedLinks";
    /**
     * Holds the whole underlying item as a nested JSON object in whichever layout suits that item.
     */
    private static final String MODIFIED_SOURCE_ATTRIBUTE = "sourceItem";

    /**
     * To a json string
     * 
     * @param item
     * @return
     */
    public static final String toJson(Item item) throws Exception {
        // A StringWriter keeps its text after close, so reading it after the inner overload has
        // closed it still works.
        StringWriter writer = new StringWriter();
        toJson(item, writer);
        return writer.toString();

    }

    /**
     * To a json output stream
     * 
     * @param item
     */
    public static final void toJson(Item item, OutputStream stream) throws Exception {
        // The inner overload closes this writer, which flushes its buffered characters and also
        // closes the underlying stream.
        Writer writer = new OutputStreamWriter(stream);
        toJson(item, writer);
        stream.close();
    }

    /**
     * To a json writer
     * 
     * @param item
     */
    public static final void toJson(Item item, Writer writer) throws Exception {

        // A null item is rejected with IllegalAccessError, which is an Error rather than an
        // Exception, so catch blocks for Exception do not catch it.
        if (item == null) {
            throw new IllegalAccessError("You cannot serialize a null item");
        }

        JsonObject object = toJsonObject(item);

        if (object != null) {
            JsonWriter jsonWriter = Json.createWriter(writer);
            jsonWriter.writeObject(object);
        }

        // The writer is closed on every path that does not throw, so callers cannot append to it
        // afterwards; with an OutputStreamWriter this close is also what pushes the buffered
        // output out.
        writer.close();

    }

    private static JsonObject toJsonObject(Item item) throws Exception {
        if (item == null) {
            throw new IllegalAccessError("You cannot serialize a null item");
        }
        JsonObject object;
        // StackModifiedItem is tested first, and every other Item, whatever its class, takes the
        // default layout. For example, a MapItem goes to toDefaultJsonObject, while a
        // StackModifiedItem over a MapItem yields a stacked object whose sourceItem is a default
        // object.
        if (item instanceof StackModifiedItem) {
            object = toStackItemJsonObject((StackModifiedItem) item);
        } else {
            object = toDefaultJsonObject(item);
        }

        return object;
    }

    /**
     * Writes the modifier and only the changes it made (URI, stamp, types, added and deleted keys,
     * added links) plus the full source item, so parsing can rebuild the whole stack.
     */
    private static JsonObject toStackItemJsonObject(StackModifiedItem item) throws Exception {

        JsonObjectBuilder itemBuilder = Json.createObjectBuilder();

        if (StringUtils.isNotEmpty(item.getSource())) {
            itemBuilder.add(SOURCE_ATTRIBUTE, item.getSource());
        }

        // Always written, because parseJsonObject needs this key to route the object to
        // parseStackedJson.
        itemBuilder.add(JSON_METHOD_ATTRIBUTE, SerializationMethod.STACKED.toString());

        if (StringUtils.isNotEmpty(item.getModifier())) {
            itemBuilder.add(MODIFIED_MODIFIER_ATTRIBUTE, item.getModifier());
        }
        if (StringUtils.isNotEmpty(item.getModifiedUID())) {
            itemBuilder.add(MODIFIED_URI_ATTRIBUTE, item.getModifiedUID());
        }
        if (StringUtils.isNotEmpty(item.getModifiedStamp())) {
            itemBuilder.add(MODIFIED_STAMP_ATTRIBUTE, item.getModifiedStamp());
        }
        if (!Iterables.isEmpty(item.getModifiedTypes())) {
            JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
            for (String s : item.getModifiedTypes()) {

                arrayBuilder.add(s);
            }
            itemBuilder.add(MODIFIED_TYPE_ATTRIBUTE, arrayBuilder);
        }

        itemBuilder.add(CLASS_ID_ATTRIBUTE, item.getClass().getName());

        // Each added key becomes a {key, values} object from getKeyValuesJson, and
        // parseStackedJson merges these back into a map.
        if (!item.getAddedKeys().isEmpty()) {

            JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();

            for (String key : item.getAddedKeys().keySet()) {
                arrayBuilder.add(getKeyValuesJson(key, item.getAddedKeys().get(key)));
            }

            itemBuilder.add(MODIFIED_ADDED_KEY_VALUES_ATTRIBUTE, arrayBuilder);
        }

        // Deleted keys are written as bare strings without values, since only their names are
        // carried.
        if (CollectionUtils.isNotEmpty(item.getDeletedKeys())) {

            JsonArrayBuilder deletedArrayBuilder = Json.createArrayBuilder();

            for (String key : item.getDeletedKeys()) {
                deletedArrayBuilder.add(key);
            }

            itemBuilder.add(MODIFIED_DELETED_KEY_VALUES_ATTRIBUTE, deletedArrayBuilder);
        }

        // When the URIs are equal, no binaries are written at this level, but the nested
        // sourceItem object still carries the source's own binaries.
        if (!item.getURI().equals(item.getSourceItem().getURI())) {
            // The URI is different, we can send binaries
            Iterable<BinaryContainer> binaries = item.getBinaryContainers();
            if (!Iterables.isEmpty(binaries)) {
                JsonArrayBuilder binariesBuilder = Json.createArrayBuilder();
                for (BinaryContainer binary : binaries) {
                    JsonObjectBuilder binaryBuilder = getBinaryJson(binary);
                    binariesBuilder.add(binaryBuilder);
                }
                itemBuilder.add(BINARIES_ATTRIBUTE, binariesBuilder);
            }
        }

        Collection<ItemLink> itemLinks = item.getAddedLinks();

        if (CollectionUtils.isNotEmpty(itemLinks)) {
            JsonArrayBuilder linksBuilder = Json.createArrayBuilder();
            // Only one direction is written for each link: fromURI when it is non-empty, otherwise
            // toURI. A link with neither gets only linkName, and parseLinks produces no link from
            // such an entry.
            for (ItemLink link : itemLinks) {
                JsonObjectBuilder linkBuilder = Json.createObjectBuilder();
                linkBuilder.add(LINK_NAME_ATTRIBUTE, link.getLinkName());

                if (StringUtils.isNotEmpty(link.getFromURI())) {
                    linkBuilder.add(LINK_FROM_ATTRIBUTE, link.getFromURI());
                } else if (StringUtils.isNotEmpty(link.getToURI())) {
                    linkBuilder.add(LINK_TO_ATTRIBUTE, link.getToURI());
                }
                linksBuilder.add(linkBuilder);
            }

            itemBuilder.add(MODIFIED_LINKS_ATTRIBUTE, linksBuilder);
        }

        // The source item goes through toJsonObject again, so a source that is itself stacked
        // nests another stacked object, continuing down to a default one. The key is always
        // written, and parseStackedJson reads it unconditionally.
        itemBuilder.add(MODIFIED_SOURCE_ATTRIBUTE, toJsonObject(item.getSourceItem()));

        // Security
        if (item.getSecurity() != null && !Iterables.isEmpty(item.getSecurity())) {
            // Security strings are copied in iteration order; on reading they land in a Set, so
            // their order and any duplicates are not kept.
            JsonArrayBuilder securityArrayBuilder = Json.createArrayBuilder();
            for (String security : item.getSecurity()) {
                securityArrayBuilder.add(security);
            }
            itemBuilder.add(SECURITY_ARRAY, securityArrayBuilder);
        }

        JsonObject build = itemBuilder.build();
        return build;
    }

    private static JsonObject toDefaultJsonObject(Item item) throws Exception {
        JsonObjectBuilder itemBuilder = Json.createObjectBuilder();

        if (StringUtils.isNotEmpty(item.getSource())) {
            itemBuilder.add(SOURCE_ATTRIBUTE, item.getSource());
        }
        // DEFAULT marks this layout, and parseDefaultJson reads the same keys back into a MapItem.
        itemBuilder.add(JSON_METHOD_ATTRIBUTE, SerializationMethod.DEFAULT.toString());

        // Empty or null strings are left out entirely, and getStringValue turns an absent key into
        // null, so an empty URI comes back as null.
        if (StringUtils.isNotEmpty(item.getURI())) {
            itemBuilder.add(URI_ATTRIBUTE, item.getURI());
        }

        if (StringUtils.isNotEmpty(item.getId())) {
            itemBuilder.add(ID_ATTRIBUTE, item.getId());
        }

        if (StringUtils.isNotEmpty(item.getStamp())) {
            itemBuilder.add(STAMP_ATTRIBUTE, item.getStamp());
        }

        if (item.getTypes() != null && !Iterables.isEmpty(item.getTypes())) {
            JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
            for (String s : item.getTypes()) {
                arrayBuilder.add(s);
            }
            itemBuilder.add(TYPE_ATTRIBUTE, arrayBuilder);
        }

        if (StringUtils.isNotEmpty(item.getSource())) {
            itemBuilder.add(SOURCE_ATTRIBUTE, item.getSource());
        }

        itemBuilder.add(CLASS_ID_ATTRIBUTE, item.getClass().getName());

        // Metadatas
        Collection<String> keys = item.getKeys();
        // A non-empty key list whose keys all have empty values still writes an empty keyValues
        // array, and parseDefaultJson reads that as an empty map.
        if (CollectionUtils.isNotEmpty(keys)) {

            JsonArrayBuilder keyValuesArray = Json.createArrayBuilder();

            for (String key : keys) {
                Iterable<String> values = item.getValues(key);
                // A key with no values is skipped, so the item read back lacks that key. For
                // example, a=[1,2] and b=[] write one keyValues entry, for a only.
                if (!Iterables.isEmpty(values)) {
                    JsonObjectBuilder metaDataBuilder = getKeyValuesJson(key, values);
                    keyValuesArray.add(metaDataBuilder);
                }
            }

            itemBuilder.add(KEY_VALUES_ATTRIBUTE, keyValuesArray.build());
        }
        // Links
        Iterable<ItemLink> links = item.getLinks();
        // Follows the same one-direction rule as the stacked layout's added links.
        if (!Iterables.isEmpty(links)) {
            JsonArrayBuilder linksBuilder = Json.createArrayBuilder();
            for (ItemLink link : links) {
                JsonObjectBuilder linkBuilder = Json.createObjectBuilder();
                linkBuilder.add(LINK_NAME_ATTRIBUTE, link.getLinkName());

                if (StringUtils.isNotEmpty(link.getFromURI())) {
                    linkBuilder.add(LINK_FROM_ATTRIBUTE, link.getFromURI());
                } else if (StringUtils.isNotEmpty(link.getToURI())) {
                    linkBuilder.add(LINK_TO_ATTRIBUTE, link.getToURI());
                }
                linksBuilder.add(linkBuilder);
            }

            itemBuilder.add(LINKS_ATTRIBUTE, linksBuilder);
        }

        // Binaries
        Iterable<BinaryContainer> binaries = item.getBinaryContainers();
        // Every binary is written in full here, whereas the stacked layout skips binaries when its
        // URI matches the source's.
        if (!Iterables.isEmpty(binaries)) {
            JsonArrayBuilder binariesBuilder = Json.createArrayBuilder();
            for (BinaryContainer binary : binaries) {
                JsonObjectBuilder binaryBuilder = getBinaryJson(binary);
                binariesBuilder.add(binaryBuilder);
            }
            itemBuilder.add(BINARIES_ATTRIBUTE, binariesBuilder);
        }

        if (item.getSecurity() != null && !Iterables.isEmpty(item.getSecurity())) {
            JsonArrayBuilder securityArrayBuilder = Json.createArrayBuilder();
            for (String security : item.getSecurity()) {
                securityArrayBuilder.add(security);
            }
            itemBuilder.add(SECURITY_ARRAY, securityArrayBuilder);
        }

        JsonObject build = itemBuilder.build();
        return build;
    }

    /**
     * Builds {key, values:[...]} with the values in iteration order; parseKeyValues reads this
     * shape back.
     */
    private static JsonObjectBuilder getKeyValuesJson(String key, Iterable<String> values) {
        JsonObjectBuilder metaDataBuilder = Json.createObjectBuilder();
        JsonArrayBuilder valuesArrayBuilder = Json.createArrayBuilder();

        for (String s : values) {
            valuesArrayBuilder.add(s);
        }
        metaDataBuilder.add(KEY_ATTRIBUTE, key);
        metaDataBuilder.add(VALUES_ATTRIBUTE, valuesArrayBuilder);
        return metaDataBuilder;
    }

    /**
     * Builds one binaries entry holding the master flag, name, file name, MIME type and the bytes
     * as Base64 text.
     */
    private static JsonObjectBuilder getBinaryJson(BinaryContainer binary) throws Exception {
        JsonObjectBuilder binaryBuilder = Json.createObjectBuilder();
        // Written as a JSON boolean; parseBinaries reads this key back with getBoolean, defaulting
        // to false.
        binaryBuilder.add(BINARY_MASTER_ATTRIBUTE, binary.isMaster());
        binaryBuilder.add(BINARY_NAME_ATTRIBUTE, binary.getName());
        binaryBuilder.add(BINARY_FILE_NAME_ATTRIBUTE, binary.getFileName());
        binaryBuilder.add(BINARY_MIME_TYPE_ATTRIBUTE, binary.getMimeType());

        // commons-codec's Base64OutputStream, built this way, encodes into lines of 76 characters
        // separated by CRLF, and Base64InputStream ignores those breaks when decoding. For
        // example, 5 input bytes become 8 characters ending in one '='.
        ByteArrayOutputStream binary64 = new ByteArrayOutputStream();

        Base64OutputStream ios = new Base64OutputStream(binary64);
        ios.write(binary.getBytes());
        // Closing makes the encoder emit its buffered tail and padding, so it must come before
        // toByteArray.
        ios.close();

        binaryBuilder.add(BINARY_DATAS_ATTRIBUTE, new String(binary64.toByteArray()));

        return binaryBuilder;
    }

    /**
     * Parse a json string from an {@link InputStream} and return the corresponding item. The input
     * stream is closed once read.
     * 
     * @param inputStream
     *            an inputstream containing a json string
     * @return
     */
    public static Item parseJson(InputStream inputStream, BinaryManager binaryManager) throws Exception {

        // readObject requires the top-level JSON value to be an object.
        JsonReader reader = Json.createReader(inputStream);
        JsonObject object = reader.readObject();

        inputStream.close();
        return parseJsonObject(object, binaryManager);
    }

    public static Item parseJson(String json, BinaryManager binaryManager) throws Exception {
        return parseJson(new ByteArrayInputStream(json.getBytes()), binaryManager);
    }

    private static Item parseJsonObject(JsonObject object, BinaryManager binaryManager) throws Exception {

        // getString needs the key to be present, because javax.json throws NullPointerException
        // when it is missing; both writers here always add it.
        String serializationMethodString = object.getString(JSON_METHOD_ATTRIBUTE);

        // An empty method string skips the switch and returns null.
        if (StringUtils.isNotEmpty(serializationMethodString)) {

            // valueOf is case-sensitive: "STACKED" selects the stacked reader, while "stacked"
            // throws IllegalArgumentException.
            SerializationMethod method = SerializationMethod.valueOf(serializationMethodString);

            switch (method) {
                case DEFAULT:
                    return parseDefaultJson(object, binaryManager);
                case STACKED:
                    return parseStackedJson(object, binaryManager);
            }

        }

        // if we have no serialization method

        return null;
    }

    /**
     * Reads the flat layout, where every key is optional; absent string keys become null and
     * absent arrays become empty collections.
     */
    private static final Item parseDefaultJson(JsonObject object, BinaryManager binaryManager) throws Exception {

        // Fetching data

        String source = getStringValue(object, SOURCE_ATTRIBUTE);

        String uri = getStringValue(object, URI_ATTRIBUTE);
        String id = getStringValue(object, ID_ATTRIBUTE);
        String stamp = getStringValue(object, STAMP_ATTRIBUTE);
        Iterable<String> types = getStringValues(object, TYPE_ATTRIBUTE);

        // Binaries
        Collection<BinaryContainer> binaries;
        // An absent or empty binaries array gives an immutable empty list; otherwise the decoded
        // containers are copied into a list sized to the array.
        JsonArray binariesArray = getArrayValue(object, BINARIES_ATTRIBUTE);
        if (binariesArray != null && !binariesArray.isEmpty()) {
            binaries = Lists.newArrayListWithCapacity(binariesArray.size());
            for (BinaryContainer binary : parseBinaries(binaryManager, binariesArray)) {
                binaries.add(binary);
            }

        } else {
            binaries = Collections.emptyList();
        }

        // Extracting Key values
        Map<String, Iterable<String>> values;
        JsonArray keyValuesArray = getArrayValue(object, KEY_VALUES_ATTRIBUTE);
        // Each {key, values} entry is merged into a fresh HashMap; an absent or empty array gives
        // an immutable empty map instead.
        if (keyValuesArray != null && !keyValuesArray.isEmpty()) {

            values = Maps.newHashMapWithExpectedSize(keyValuesArray.size());
            for (int i = 0; i < keyValuesArray.size(); i++) {
                JsonObject keyObject = keyValuesArray.getJsonObject(i);
                parseKeyValues(values, keyObject);
            }
        } else {
            values = Collections.emptyMap();
        }

        // Extracting ItemLinks
        Collection<ItemLink> itemLinks = parseLinks(getArrayValue(object, LINKS_ATTRIBUTE));

        // Null strings from absent keys are passed to the MapItem constructor unchanged.
        Item item = new MapItem(id, source, uri, stamp, types, values, binaries, itemLinks);
        // Security is not a constructor argument, so it is added afterwards into the collection
        // that the new item's getSecurity returns.
        Iterables.addAll(item.getSecurity(), getStringValues(object, SECURITY_ARRAY));
        return item;
    }

    /**
     * Mirrors toStackItemJsonObject: it reads only the modifier's changes, rebuilds the source
     * item from its nested object, and stacks the two together.
     */
    private static final Item parseStackedJson(JsonObject object, BinaryManager binaryManager) throws Exception {

        // Basic fields
        String modifier = getStringValue(object, MODIFIED_MODIFIER_ATTRIBUTE);
        String modifiedUri = getStringValue(object, MODIFIED_URI_ATTRIBUTE);
        String modifiedStamp = getStringValue(object, MODIFIED_STAMP_ATTRIBUTE);
        Iterable<String> modifiedTypes = getStringValues(object, MODIFIED_TYPE_ATTRIBUTE);

        // Information which can be absent.
        Map<String, Iterable<String>> addedKeyValues = Maps.newHashMap();
        // Each collection starts empty and mutable, so the constructor receives non-null values
        // even when the writer left a key out.
        Collection<String> deletedKeys = Lists.newArrayList();
        Collection<ItemLink> addedLinks = parseLinks(getArrayValue(object, MODIFIED_LINKS_ATTRIBUTE));
        Collection<BinaryContainer> addedBinaries = Lists.newArrayList();
        // A Set, so repeated security strings collapse; for example, ["r","r"] becomes one entry.
        Set<String> security = Sets.newHashSet();
        JsonArray addedKeyValuesArray = getArrayValue(object, MODIFIED_ADDED_KEY_VALUES_ATTRIBUTE);
        if (addedKeyValuesArray != null) {
            for (int i = 0; i < addedKeyValuesArray.size(); i++) {
                JsonObject keyObject = addedKeyValuesArray.getJsonObject(i);
                parseKeyValues(addedKeyValues, keyObject);
            }
        }

        JsonArray deletedKeyValuesArray = getArrayValue(object, MODIFIED_DELETED_KEY_VALUES_ATTRIBUTE);
        if (deletedKeyValuesArray != null) {
            for (int i = 0; i < deletedKeyValuesArray.size(); i++) {
                deletedKeys.add(deletedKeyValuesArray.getString(i));
            }
        }

        // parseBinaries returns an empty set for a missing array, so the loop below then adds
        // nothing.
        Iterables.addAll(security, getStringValues(object, SECURITY_ARRAY));

        // Binaries
        for (BinaryContainer binary : parseBinaries(binaryManager, getArrayValue(object, BINARIES_ATTRIBUTE))) {
            addedBinaries.add(binary);
        }

        // Source item
        Item sourceItem = parseJsonObject(object.getJsonObject(MODIFIED_SOURCE_ATTRIBUTE), binaryManager);

        // getJsonObject returns null when sourceItem is missing, so this relies on the writer,
        // which always includes it. A stacked source recurses back into this method through
        // parseJsonObject.
        return new StackModifiedItem(modifier, sourceItem, modifiedUri, modifiedTypes, modifiedStamp,
                deletedKeys, addedKeyValues, addedBinaries, addedLinks, security);
    }

    /**
     * An absent key gives null, while a present key must hold a JSON string, because getString
     * throws ClassCastException otherwise.
     */
    private static final String getStringValue(JsonObject object, String keyName) {
        if (!object.containsKey(keyName)) {
            return null;
        }
        return object.getString(keyName);
    }

    /**
     * An absent key, which the writer leaves out for no values, gives an empty list.
     */
    private static final Iterable<String> getStringValues(JsonObject object, String keyName) {
        if (!object.containsKey(keyName)) {
            return ImmutableList.of();
        }
        // Every element must be a JSON string; for example, ["a","b"] becomes the immutable list
        // a, b.
        JsonArray array = object.getJsonArray(keyName);
        ImmutableList.Builder<String> resultBuilder = ImmutableList.builder();
        for (int i = 0; i < array.size(); i++) {
            resultBuilder.add(array.getString(i));
        }
        return resultBuilder.build();

    }

    /**
     * Returns null for an absent key and leaves each caller to decide whether that means empty.
     */
    private static final JsonArray getArrayValue(JsonObject object, String keyName) {
        if (!object.containsKey(keyName)) {
            return null;
        }
        JsonArray array = object.getJsonArray(keyName);
        return array;
    }

    /**
     * Passes each value to MapHelper.appendIterable under the entry's key, one value at a time, so
     * a key repeated across entries is appended to the same key. A missing values array adds
     * nothing, and a missing key passes null as the key.
     */
    private static final void parseKeyValues(Map<String, Iterable<String>> addedKeyValues, JsonObject keyObject) {
        String key = getStringValue(keyObject, KEY_ATTRIBUTE);
        // Values
        JsonArray valuesArray = getArrayValue(keyObject, VALUES_ATTRIBUTE);

        if (valuesArray != null) {
            for (int j = 0; j < valuesArray.size(); j++) {
                MapHelper.appendIterable(addedKeyValues, key, valuesArray.getString(j));
            }
        }
    }

    /**
     * A null array gives an immutable empty list. An entry with both linkToUri and linkFromUri
     * yields two links, "to" first then "from", and one with neither yields none. For example,
     * {linkName:n, linkToUri:u} gives ItemLink.to(u, n).
     */
    private static final Collection<ItemLink> parseLinks(JsonArray array) {
        if (array == null) {
            return Collections.emptyList();
        }

        Collection<ItemLink> results = Lists.newArrayList();
        for (int i = 0; i < array.size(); i++) {
            JsonObject linkObject = array.getJsonObject(i);

            if (linkObject.containsKey(LINK_TO_ATTRIBUTE)) {

                ItemLink link = ItemLink.to(getStringValue(linkObject, LINK_TO_ATTRIBUTE),
                        getStringValue(linkObject, LINK_NAME_ATTRIBUTE));
                results.add(link);
            }
            if (linkObject.containsKey(LINK_FROM_ATTRIBUTE)) {

                ItemLink link = ItemLink.from(getStringValue(linkObject, LINK_FROM_ATTRIBUTE),
                        getStringValue(linkObject, LINK_NAME_ATTRIBUTE));
                results.add(link);
            }

        }

        return results;
    }

    private static final Collection<BinaryContainer> parseBinaries(BinaryManager binaryManager,
            JsonArray binariesArray) throws Exception {

        // A missing or empty array gives an immutable empty set instead of a list, which callers
        // only iterate.
        if (binariesArray == null || binariesArray.size() == 0) {
            return Collections.emptySet();
        }

        Collection<BinaryContainer> results = Lists.newArrayListWithCapacity(binariesArray.size());

        for (int i = 0; i < binariesArray.size(); i++) {
            JsonObject binaryObject = binariesArray.getJsonObject(i);

            // Each entry needs a datas string, because without it getStringValue returns null and
            // the getBytes call then throws.
            String base64Data = getStringValue(binaryObject, BINARY_DATAS_ATTRIBUTE);
            ByteArrayInputStream bais = new ByteArrayInputStream(base64Data.getBytes());
            // Decodes as it is read; IOUtils.toByteArray below drains it to the full decoded
            // bytes.
            Base64InputStream is64 = new Base64InputStream(bais);

            // Building the container is left to the supplied BinaryManager, which receives the
            // decoded bytes along with the entry's metadata.
            BinaryContainer container = binaryManager.createBinary(
                    getStringValue(binaryObject, BINARY_NAME_ATTRIBUTE),
                    getStringValue(binaryObject, BINARY_FILE_NAME_ATTRIBUTE),
                    getStringValue(binaryObject, BINARY_MIME_TYPE_ATTRIBUTE),
                    binaryObject.getBoolean(BINARY_MASTER_ATTRIBUTE, false), IOUtils
                            .toByteArray(is64));

            results.add(container);
        }

        return results;
    }

    /**
     * Write a description of the item to the specified logWrapper
     * 
     * @param item
     * @param logWrapper
     */
    public static void logToString(Item item, LoggerWrapper logWrapper) {
        // Uses the logger's '{}' placeholders and logs at info level throughout.
        logWrapper.info("Item classId='{}'", item.getClass().getName());
        // Types are joined with "', '" inside the surrounding quotes, so types a and b log as
        // types='a', 'b'.
        logWrapper.info("types='{}', uri='{}', stamp='{}', source='{}'", Joiner.on("', '").join(
                item.getTypes()), item.getURI(), item.getStamp(), item.getSource());
        logWrapper.info("#### Metas ####");

        for (String key : item.getKeys()) {
            logWrapper.info("  * key='{}'", key);

            for (String value : item.getValues(key)) {
                logWrapper.info("      - value='{}'", value);
            }
        }

        logWrapper.info("#### Links ####");

        // Unlike the JSON writers, a link with both URIs logs two lines here, one for each
        // direction.
        for (ItemLink link : item.getLinks()) {
            if (StringUtils.isNotEmpty(link.getFromURI())) {
                logWrapper.info("  * linkName='{}', linkFrom='{}'", link.getLinkName(), link.getFromURI());
            }

            if (StringUtils.isNotEmpty(link.getToURI())) {
                logWrapper.info("  * linkName='{}', linkTo='{}'", link.getLinkName(), link.getToURI());
            }
        }

        logWrapper.info("#### Binaries ####");
        // Only the metadata of each binary is logged, never its bytes.
        for (BinaryContainer binaryContainer : item.getBinaryContainers()) {
            logWrapper.info("  * name='{}', fileName='{}', mimeType='{}', master={}", binaryContainer
                    .getName(), binaryContainer.getFileName(), binaryContainer.getMimeType(),
                    binaryContainer.isMaster());
        }
    }
}
