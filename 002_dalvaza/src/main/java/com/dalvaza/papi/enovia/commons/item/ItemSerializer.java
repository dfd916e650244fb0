/*
 * Converts Item instances to and from JSON using javax.json, with the layout chosen by runtime
 * type. StackModifiedItem is written in the stacked form, whose sourceItem member nests the
 * wrapped item recursively; every other Item is written in the default form. Each object records
 * its layout in serializationMethod, which parseJson reads to pick the matching parser; default
 * JSON is rebuilt as a MapItem and stacked JSON as a StackModifiedItem. Binary contents are
 * inlined as Base64 text on output. On input they are decoded and handed to the supplied
 * BinaryManager, which creates and attaches them once the item exists.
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public final class ItemSerializer {

    // JSON keys for serialization
    // %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
    private static final String JSON_METHOD_ATTRIBUTE = "serializationMethod";
    /**
     * Top-level members of the default form. The stacked form also writes source,
     * serializationMethod, classId and security.
     */
    private static final String URI_ATTRIBUTE = "uri";
    private static final String STAMP_ATTRIBUTE = "stamp";
    private static final String TYPE_ATTRIBUTE = "type";
    private static final String SOURCE_ATTRIBUTE = "source";
    private static final String CLASS_ID_ATTRIBUTE = "classId";
    private static final String SECURITY_ARRAY = "security";

    /**
     * Each key entry is an object {"key": k, "values": [...]}, shared by keyValues and
     * modifiedAddedKeyValues.
     */
    private static final String KEY_VALUES_ATTRIBUTE = "keyValues";
    private static final String KEY_ATTRIBUTE = "key";
    private static final String VALUES_ATTRIBUTE = "values";

    /**
     * Each link object carries linkName plus at most one of linkFromUri or linkToUri.
     */
    private static final String LINKS_ATTRIBUTE = "links";
    private static final String LINK_NAME_ATTRIBUTE = "linkName";
    private static final String LINK_FROM_ATTRIBUTE = "linkFromUri";
    private static final String LINK_TO_ATTRIBUTE = "linkToUri";

    /**
     * Each binaries entry holds the binary's metadata plus datas, the Base64 text of its bytes;
     * master is stored as the string "true" or "false", not as a JSON boolean.
     */
    private static final String BINARIES_ATTRIBUTE = "binaries";
    private static final String BINARY_DATAS_ATTRIBUTE = "datas";
    private static final String BINARY_NAME_ATTRIBUTE = "name";
    private static final String BINARY_FILE_NAME_ATTRIBUTE = "fileName";
    private static final String BINARY_MIME_TYPE_ATTRIBUTE = "mimeType";
    private static final String BINARY_MASTER_ATTRIBUTE = "master";

    /**
     * Members written only by the stacked form; sourceItem holds the complete JSON object of the
     * wrapped item, in whichever form that item serializes to.
     */
    private static final String MODIFIED_MODIFIER_ATTRIBUTE = "modifier";
    private static final String MODIFIED_URI_ATTRIBUTE = "modifiedUri";
    private static final String MODIFIED_STAMP_ATTRIBUTE = "modifiedStamp";
    private static final String MODIFIED_TYPE_ATTRIBUTE = "modifiedType";
    private static final String MODIFIED_DELETED_KEY_VALUES_ATTRIBUTE = "modifiedDeletedKeyValues";
    private static final String MODIFIED_ADDED_KEY_VALUES_ATTRIBUTE = "modifiedAddedKeyValues";
    private static final String MODIFIED_LINKS_ATTRIBUTE = "modifiedAddedLinks";
    private static final String MODIFIED_SOURCE_ATTRIBUTE = "sourceItem";
    // %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%

    private enum SerializationMethod {
        /**
         * Constant names are written verbatim into serializationMethod and read back with valueOf,
         * so renaming one makes previously written JSON unparseable.
         */
        DEFAULT,
        STACKED
    }

    private ItemSerializer() {
        // The constructor throws even when reached by reflection, so no instance of this
        // static-only class can be created.
        throw new IllegalAccessError("Forbidden");
    }

    /**
     * serialize an item into json.
     * @param item Item to be serialized
     * @return json string
     * @throws Exception if a serialization error occurs
     */
    public static final String toJson(final Item item) throws Exception {
        // StringWriter keeps its content after close, so reading it after the Writer overload has
        // closed it still yields the full JSON.
        StringWriter writer = new StringWriter();
        toJson(item, writer);
        return writer.toString();
    }

    /**
     * serialize an item into json.
     * @param item Item to be serialized
     * @param stream Output stream to write json
     * @throws Exception if a serialization error occurs
     */
    public static final void toJson(final Item item, final OutputStream stream) throws Exception {
        // The OutputStreamWriter uses the platform default charset; the Writer overload closes it,
        // which flushes buffered characters before the stream itself is closed here.
        toJson(item, new OutputStreamWriter(stream));
        stream.close();
    }

    /**
     * serialize an item into json.
     * @param item Item to be serialized
     * @param writer writer to write json
     * @throws Exception if a serialization error occurs
     */
    public static final void toJson(final Item item, final Writer writer) throws Exception {
        // A null item is rejected with IllegalAccessError before anything is written, and the
        // throw also skips the close below, leaving the writer open.
        if (item == null) {
            throw new IllegalAccessError("You cannot serialize a null item");
        } else {
            JsonObject jsonObject = toJsonObject(item);
            if (jsonObject != null) {
                Json.createWriter(writer).writeObject(jsonObject);
            }
        }
        // On success the caller's writer is closed, so nothing more can be written to it
        // afterwards.
        writer.close();
    }

    // =========================================================================
    // Object serialization
    // =========================================================================
    private static JsonObject toJsonObject(final Item item) throws Exception {
        // Dispatch depends on runtime type: a StackModifiedItem takes the stacked form, and any
        // other Item, including ItemWrapper, takes the default form. The stacked branch calls back
        // here for its source item, so stacks nested inside stacks serialize recursively.
        if (item == null) {
            throw new IllegalAccessError("You cannot serialize a null item");
        } else if (item instanceof StackModifiedItem) {
            return toStackItemJsonObject((StackModifiedItem) item);
        } else {
            return toDefaultJsonObject(item);
        }
    }

    // =========================================================================
    // Stacked serialization
    // =========================================================================
    private static JsonObject toStackItemJsonObject(final StackModifiedItem item) throws Exception {
        // The stacked form records only this item's own changes, through getAddedKeys,
        // getDeletedKeys and getAddedLinks, and leaves everything else to the nested sourceItem
        // object, so the parser must rebuild that source first.
        JsonObjectBuilder builder = Json.createObjectBuilder();
        if (StringUtils.isNotEmpty(item.getSource())) {
            builder.add(SOURCE_ATTRIBUTE, item.getSource());
        }
        // serializationMethod is written in both forms because parseJsonObject dispatches on it.
        builder.add(JSON_METHOD_ATTRIBUTE, SerializationMethod.STACKED.toString());

        if (StringUtils.isNotEmpty(item.getModifier())) {
            builder.add(MODIFIED_MODIFIER_ATTRIBUTE, item.getModifier());
        }
        // add modified uri if exists
        if (StringUtils.isNotEmpty(item.getModifiedUID())) {
            builder.add(MODIFIED_URI_ATTRIBUTE, item.getModifiedUID());
        }
        // add modified stamp if exists
        if (StringUtils.isNotEmpty(item.getModifiedStamp())) {
            builder.add(MODIFIED_STAMP_ATTRIBUTE, item.getModifiedStamp());
        }
        // add modified types if exists
        if (!Iterables.isEmpty(item.getModifiedTypes())) {
            JsonArrayBuilder modifiedTypes = Json.createArrayBuilder();
            for (String modifiedType : item.getModifiedTypes()) {
                modifiedTypes.add(modifiedType);
            }
            builder.add(MODIFIED_TYPE_ATTRIBUTE, modifiedTypes);
        }
        // classId is written for reference only; both parsers choose the class from
        // serializationMethod and never read it.
        builder.add(CLASS_ID_ATTRIBUTE, item.getClass().getName());
        // add modified key values if exists
        if (!item.getAddedKeys().isEmpty()) {
            // Added key values are written without the empty-values filter that the default form
            // applies, so a key mapped to no values appears with an empty values array.
            JsonArrayBuilder modifiedKets = Json.createArrayBuilder();
            for (String key : item.getAddedKeys().keySet()) {
                modifiedKets.add(getKeyValuesJson(key, item.getAddedKeys().get(key)));
            }
            builder.add(MODIFIED_ADDED_KEY_VALUES_ATTRIBUTE, modifiedKets);
        }
        // add keys to remove if exists
        if (CollectionUtils.isNotEmpty(item.getDeletedKeys())) {
            JsonArrayBuilder modifiedDeletedKeys = Json.createArrayBuilder();
            for (String key : item.getDeletedKeys()) {
                modifiedDeletedKeys.add(key);
            }
            builder.add(MODIFIED_DELETED_KEY_VALUES_ATTRIBUTE, modifiedDeletedKeys);
        }
        // Binaries are written only when this item's URI differs from its source's; with equal
        // URIs they are omitted here and the nested sourceItem carries the source's own list.
        // getURI and getSourceItem must be non-null, since equals is called on the result.
        if (!item.getURI().equals(item.getSourceItem().getURI())) {
            Iterable<BinaryContainer> binaries = item.getBinaryContainers();
            if (!Iterables.isEmpty(binaries)) {
                JsonArrayBuilder binariesDatas = Json.createArrayBuilder();
                for (BinaryContainer binary : binaries) {
                    binariesDatas.add(getBinaryJson(binary));
                }
                builder.add(BINARIES_ATTRIBUTE, binariesDatas);
            }
        }
        // add added links
        Collection<ItemLink> links = item.getAddedLinks();
        if (CollectionUtils.isNotEmpty(links)) {
            JsonArrayBuilder linksDatas = Json.createArrayBuilder();
            for (ItemLink link : links) {
                JsonObjectBuilder linkBuilder = Json.createObjectBuilder();
                linkBuilder.add(LINK_NAME_ATTRIBUTE, link.getLinkName());
                // Only one end is kept: fromURI wins when both ends are set, and a link with
                // neither end is written with its name alone. For example, a link named "parent"
                // from "u1" becomes {"linkName":"parent","linkFromUri":"u1"}.
                if (StringUtils.isNotEmpty(link.getFromURI())) {
                    linkBuilder.add(LINK_FROM_ATTRIBUTE, link.getFromURI());
                } else if (StringUtils.isNotEmpty(link.getToURI())) {
                    linkBuilder.add(LINK_TO_ATTRIBUTE, link.getToURI());
                }
                linksDatas.add(linkBuilder);
            }
            builder.add(MODIFIED_LINKS_ATTRIBUTE, linksDatas);
        }
        // append source item
        builder.add(MODIFIED_SOURCE_ATTRIBUTE, toJsonObject(item.getSourceItem()));

        // Add security
        if (item.getSecurity() != null && !Iterables.isEmpty(item.getSecurity())) {
            JsonArrayBuilder securities = Json.createArrayBuilder();
            for (String security : item.getSecurity()) {
                securities.add(security);
            }
            builder.add(SECURITY_ARRAY, securities);
        }

        return builder.build();
    }


    // =========================================================================
    // Default serialization
    // =========================================================================
    private static JsonObject toDefaultJsonObject(final Item item) throws Exception {
        // The default form writes the item's full state as seen through its getters: uri, stamp,
        // types, keys with their values, links, binaries and security.
        JsonObjectBuilder builder = Json.createObjectBuilder();
        if (StringUtils.isNotEmpty(item.getSource())) {
            builder.add(SOURCE_ATTRIBUTE, item.getSource());
        }
        builder.add(JSON_METHOD_ATTRIBUTE, SerializationMethod.DEFAULT.toString());

        // add item uri
        if (StringUtils.isNotEmpty(item.getURI())) {
            builder.add(URI_ATTRIBUTE, item.getURI());
        }
        // add item stamp
        if (StringUtils.isNotEmpty(item.getStamp())) {
            builder.add(STAMP_ATTRIBUTE, item.getStamp());
        }
        // add types
        if (item.getTypes() != null && !Iterables.isEmpty(item.getTypes())) {
            JsonArrayBuilder types = Json.createArrayBuilder();
            for (String type : item.getTypes()) {
                types.add(type);
            }
            builder.add(TYPE_ATTRIBUTE, types);
        }
        // add source
        if (StringUtils.isNotEmpty(item.getSource())) {
            builder.add(SOURCE_ATTRIBUTE, item.getSource());
        }
        builder.add(CLASS_ID_ATTRIBUTE, item.getClass().getName());
        // add key values
        Collection<String> keys = item.getKeys();
        if (CollectionUtils.isNotEmpty(keys)) {
            JsonArrayBuilder keyBuilder = Json.createArrayBuilder();
            for (String key : keys) {
                Iterable<String> metasValues = item.getValues(key);
                // Keys with no values are skipped, but keyValues is still added below, so an item
                // whose keys are all empty gets an empty array. For example, keys title=[A,B] and
                // tag=[] give [{"key":"title","values":["A","B"]}].
                if (!Iterables.isEmpty(metasValues)) {
                    keyBuilder.add(getKeyValuesJson(key, metasValues));
                }
            }
            builder.add(KEY_VALUES_ATTRIBUTE, keyBuilder.build());
        }
        // add links
        Iterable<ItemLink> links = item.getLinks();
        if (!Iterables.isEmpty(links)) {
            JsonArrayBuilder linksDatas = Json.createArrayBuilder();
            for (ItemLink link : links) {
                JsonObjectBuilder linkBuilder = Json.createObjectBuilder();
                linkBuilder.add(LINK_NAME_ATTRIBUTE, link.getLinkName());
                if (StringUtils.isNotEmpty(link.getFromURI())) {
                    linkBuilder.add(LINK_FROM_ATTRIBUTE, link.getFromURI());
                } else if (StringUtils.isNotEmpty(link.getToURI())) {
                    linkBuilder.add(LINK_TO_ATTRIBUTE, link.getToURI());
                }
                linksDatas.add(linkBuilder);
            }
            builder.add(LINKS_ATTRIBUTE, linksDatas);
        }
        // add binaries
        Iterable<BinaryContainer> binaries = item.getBinaryContainers();
        if (!Iterables.isEmpty(binaries)) {
            // Each binary is fetched with its bytes through getBinaryContainers, so serializing an
            // item holds all of its contents in memory as Base64 text.
            JsonArrayBuilder binariesDatas = Json.createArrayBuilder();
            for (BinaryContainer binary : binaries) {
                binariesDatas.add(getBinaryJson(binary));
            }
            builder.add(BINARIES_ATTRIBUTE, binariesDatas);
        }
        // add security
        if (item.getSecurity() != null && !Iterables.isEmpty(item.getSecurity())) {
            JsonArrayBuilder securities = Json.createArrayBuilder();
            for (String security : item.getSecurity()) {
                securities.add(security);
            }
            builder.add(SECURITY_ARRAY, securities);
        }
        return builder.build();
    }

    private static JsonObjectBuilder getKeyValuesJson(final String key, final Iterable<String> values) {
        // Builds one entry, for example {"key":"title","values":["A","B"]} for key title with
        // values A and B; values keep their iteration order.
        JsonObjectBuilder builder = Json.createObjectBuilder();
        JsonArrayBuilder valuesBuilder = Json.createArrayBuilder();
        for (String value : values) {
            valuesBuilder.add(value);
        }
        builder.add(KEY_ATTRIBUTE, key);
        builder.add(VALUES_ATTRIBUTE, valuesBuilder);
        return builder;
    }

    private static JsonObjectBuilder getBinaryJson(final BinaryContainer binary) throws Exception {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        // Concatenating with "" turns master into the string "true" or "false", which
        // parseBinaries compares against "true".
        builder.add(BINARY_MASTER_ATTRIBUTE, binary.getRef().isMaster() + "");
        builder.add(BINARY_NAME_ATTRIBUTE, binary.getRef().getName());
        builder.add(BINARY_FILE_NAME_ATTRIBUTE, binary.getRef().getFileName());
        builder.add(BINARY_MIME_TYPE_ATTRIBUTE, binary.getRef().getMimeType());
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Closing the Base64 stream flushes its final encoded block and padding, so the buffer is
        // read only after the close.
        Base64OutputStream base64OutputStream = new Base64OutputStream(byteArrayOutputStream);
        base64OutputStream.write(binary.getBytes());
        base64OutputStream.close();
        // Base64 output is ASCII, so decoding it with the default charset gives the same text.
        builder.add(BINARY_DATAS_ATTRIBUTE, new String(byteArrayOutputStream.toByteArray()));
        return builder;
    }

    public static Item parseJson(final InputStream stream, final BinaryManager binaryManager) throws Exception {
        // The whole object is read before the stream is closed; when reading throws, the close is
        // skipped.
        JsonObject jsonObject = Json.createReader(stream).readObject();
        stream.close();
        return parseJsonObject(jsonObject, binaryManager);
    }

    public static Item parseJson(final String jsonStream, final BinaryManager binaryManager) throws Exception {
        // The string is encoded with the platform default charset before it is read back as JSON.
        return parseJson(new ByteArrayInputStream(jsonStream.getBytes()), binaryManager);
    }

    private static Item parseJsonObject(final JsonObject jsonObject, final BinaryManager binaryManager) throws Exception {
        // getString throws when serializationMethod is missing or not a string, and valueOf throws
        // IllegalArgumentException for an unknown name, so only an empty string reaches the null
        // return.
        String serializationMethod = jsonObject.getString(JSON_METHOD_ATTRIBUTE);
        if (StringUtils.isNotEmpty(serializationMethod)) {
            switch (SerializationMethod.valueOf(serializationMethod)) {
            case DEFAULT:
                return parseDefaultJson(jsonObject, binaryManager);
            case STACKED:
                return parseStackedJson(jsonObject, binaryManager);
            default:
                break;
            }
        }
        return null;
    }

    private static final Item parseDefaultJson(final JsonObject jsonObject, final BinaryManager binaryManager) throws Exception {
        // Absent members become null strings or empty type lists, matching the writer, which
        // leaves out empty values.
        String source = getStringValue(jsonObject, SOURCE_ATTRIBUTE);
        String uri = getStringValue(jsonObject, URI_ATTRIBUTE);
        String stamp = getStringValue(jsonObject, STAMP_ATTRIBUTE);
        Iterable<String> types = getStringValues(jsonObject, TYPE_ATTRIBUTE);
        // The values of each keyValues entry are added into this map one at a time through
        // parseKeyValues.
        Map<String, Iterable<String>> keyValues = Maps.newHashMap();
        JsonArray keyValuesArray = getArrayValue(jsonObject, KEY_VALUES_ATTRIBUTE);
        if (keyValuesArray != null) {
            for (int i=0; i<keyValuesArray.size(); i++) {
                parseKeyValues(keyValues, keyValuesArray.getJsonObject(i));
            }
        }
        Collection<ItemLink> links = parseLinks(getArrayValue(jsonObject, LINKS_ATTRIBUTE));
        // Default JSON is always rebuilt as a MapItem, whatever class was serialized. Security
        // goes into its package-visible field afterwards because the constructor takes no such
        // parameter.
        MapItem item = new MapItem(source, uri, stamp, types, keyValues, links, binaryManager);
        Iterables.addAll(item.security, getStringValues(jsonObject, SECURITY_ARRAY));
        // Binaries are attached only after construction because attach needs the finished item.
        parseBinaries(item, binaryManager, getArrayValue(jsonObject, BINARIES_ATTRIBUTE));
        return item;
    }

    private static final Item parseStackedJson(final JsonObject jsonObject, final BinaryManager binaryManager) throws Exception {
        // Mirrors toStackItemJsonObject: each modification member is read back, and absent members
        // become null or empty collections.
        String modifier = getStringValue(jsonObject, MODIFIED_MODIFIER_ATTRIBUTE);
        String modifieduid = getStringValue(jsonObject, MODIFIED_URI_ATTRIBUTE);
        String modifiedStamp = getStringValue(jsonObject, MODIFIED_STAMP_ATTRIBUTE);
        Iterable<String> modifiedTypes = getStringValues(jsonObject, MODIFIED_TYPE_ATTRIBUTE);
        JsonArray modifiedAddedKeyValuesArray = getArrayValue(jsonObject, MODIFIED_ADDED_KEY_VALUES_ATTRIBUTE);
        Map<String, Iterable<String>> modifiedAddedKeyValues = Maps.newHashMap();
        if (modifiedAddedKeyValuesArray != null) {
            for (int i=0; i<modifiedAddedKeyValuesArray.size(); i++) {
                parseKeyValues(modifiedAddedKeyValues, modifiedAddedKeyValuesArray.getJsonObject(i));
            }
        }
        JsonArray modifiedDeletedKeyValuesArray = getArrayValue(jsonObject, MODIFIED_DELETED_KEY_VALUES_ATTRIBUTE);
        Collection<String> modifiedDeletedKeyValues = Lists.newArrayList();
        if (modifiedDeletedKeyValuesArray != null) {
            for (int i=0; i<modifiedDeletedKeyValuesArray.size(); i++) {
                modifiedDeletedKeyValues.add(modifiedDeletedKeyValuesArray.getString(i));
            }
        }
        Collection<ItemLink> modifiedAddedLinks = parseLinks(getArrayValue(jsonObject, MODIFIED_LINKS_ATTRIBUTE));
        Iterable<String> security = getStringValues(jsonObject, SECURITY_ARRAY);
        // The nested sourceItem is parsed first, recursively and in either form, and handed to the
        // constructor, so stacked JSON requires a sourceItem member.
        StackModifiedItem item = new StackModifiedItem(modifier, parseJsonObject(jsonObject.getJsonObject(MODIFIED_SOURCE_ATTRIBUTE), binaryManager),
                binaryManager, modifieduid, modifiedTypes, modifiedStamp, modifiedDeletedKeyValues, modifiedAddedKeyValues, modifiedAddedLinks, security);
        // Binaries written at this level are attached to the stacked item itself, separately from
        // those the nested source received.
        parseBinaries(item, binaryManager, getArrayValue(jsonObject, BINARIES_ATTRIBUTE));
        return item;
    }
    
    private static final String getStringValue(final JsonObject jsonObject, final String key) {
        // Returns null for an absent member, where getString would throw; getString still throws
        // if the member exists but is not a JSON string.
        if (!jsonObject.containsKey(key)) {
            return null;
        }
        return jsonObject.getString(key);
    }

    /**
     * Returns an empty list when the key is absent, as the writer leaves it out for no values.
     */
    private static final Iterable<String> getStringValues(final JsonObject jsonObject, final String key) {
        if (!jsonObject.containsKey(key)) {
            return ImmutableList.of();
        }
        JsonArray array = jsonObject.getJsonArray(key);
        ImmutableList.Builder<String> builder = ImmutableList.<String>builder();
        for (int i=0; i<array.size(); i++) {
            builder.add(array.getString(i));
        }
        return builder.build();
    }

    private static final JsonArray getArrayValue(final JsonObject jsonObject, final String key) {
        // Returning null rather than an empty array tells callers the member was absent, and each
        // caller checks for it.
        if (!jsonObject.containsKey(key)) {
            return null;
        }
        return jsonObject.getJsonArray(key);
    }

    private static final void parseKeyValues(final Map<String, Iterable<String>> map, final JsonObject jsonObject) {
        // An entry without values adds nothing, so its key does not appear in the map at all.
        String key = getStringValue(jsonObject, KEY_ATTRIBUTE);
        JsonArray values = getArrayValue(jsonObject, VALUES_ATTRIBUTE);
        if (values != null) {
            for (int j=0; j<values.size(); j++) {
                MapHelper.appendIterable(map, key, values.getString(j));
            }
        }
    }

    private static final Collection<ItemLink> parseLinks(final JsonArray linksArray) {
        if (linksArray == null) {
            return Collections.<ItemLink>emptyList();
        }
        List<ItemLink> links = Lists.newArrayList();
        for (int i=0; i<linksArray.size(); i++) {
            JsonObject linksDatas = linksArray.getJsonObject(i);
            // A link object with both ends would yield two links, the to-link first, though the
            // writer emits only one end. For example, {"linkName":"child","linkToUri":"u2"}
            // becomes ItemLink.to("u2","child").
            if (linksDatas.containsKey(LINK_TO_ATTRIBUTE)) {
                links.add(ItemLink.to(getStringValue(linksDatas, LINK_TO_ATTRIBUTE), getStringValue(linksDatas, LINK_NAME_ATTRIBUTE)));
            }
            if (linksDatas.containsKey(LINK_FROM_ATTRIBUTE)) {
                links.add(ItemLink.from(getStringValue(linksDatas, LINK_FROM_ATTRIBUTE), getStringValue(linksDatas, LINK_NAME_ATTRIBUTE)));
            }
        }
        return links;
    }

    private static final void parseBinaries(final Item item, final BinaryManager binaryManager, final JsonArray binariesDatas) throws Exception {
        if (binariesDatas == null) {
            return;
        }
        for (int i=0; i<binariesDatas.size(); i++) {
            JsonObject binaryJson = binariesDatas.getJsonObject(i);
            // datas must be present. Its text feeds a Base64 decoding stream, which IOUtils reads
            // fully into a byte array.
            String base64Content = getStringValue(binaryJson, BINARY_DATAS_ATTRIBUTE);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(base64Content.getBytes());
            Base64InputStream base64InputStream = new Base64InputStream(byteArrayInputStream);
            // createBinary takes name, mime type, file name, master flag and bytes in that order;
            // master is true only for the exact string "true", and an absent or different value
            // gives false.
            binaryManager.attach(item, binaryManager.createBinary(
                    getStringValue(binaryJson, BINARY_NAME_ATTRIBUTE),
                    getStringValue(binaryJson, BINARY_MIME_TYPE_ATTRIBUTE),
                    getStringValue(binaryJson, BINARY_FILE_NAME_ATTRIBUTE),
                    "true".equals(getStringValue(binaryJson, BINARY_MASTER_ATTRIBUTE)),
                    IOUtils.toByteArray(base64InputStream)));
        }
    }

    public static void logToString(final Item source, final LoggerWrapper logger) {
        // Writes one info line per field, key, value, link end and binary; the binary bytes
        // themselves are not logged.
        logger.info("Item classId='{}'", source.getClass().getName());
        logger.info("types='{}', uri='{}', stamp='{}', source='{}'", Joiner.on("', '").join(source.getTypes()), source.getURI(), source.getStamp(), source.getSource());
        logger.info("#### Metas ####");
        for (String key : source.getKeys()) {
            logger.info("  * key='{}'", key);
            for (String value : source.getValues(key)) {
                logger.info("      - value='{}'", value);
            }
        }
        logger.info("#### Links ####");
        for (ItemLink link : source.getLinks()) {
            if (StringUtils.isNotEmpty(link.getFromURI())) {
                logger.info("  * linkName='{}', linkFrom='{}'", link.getLinkName(), link.getFromURI());
            }
            // Unlike serialization, logging shows both ends of a link when both are set.
            if (StringUtils.isNotEmpty(link.getToURI())) {
                logger.info("  * linkName='{}', linkTo='{}'", link.getLinkName(), link.getToURI());
            }
        }
        logger.info("#### Binaries ####");
        for (BinaryContainer binary : source.getBinaryContainers()) {
            logger.info("  * name='{}', fileName='{}', mimeType='{}', master={}",
                    binary.getRef().getName(),
                    binary.getRef().getFileName(),
                    binary.getRef().getMimeType(),
                    binary.getRef().isMaster());
        }
    }
}
