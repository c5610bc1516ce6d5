/*
 * Example runner: does the host platform's part for one operation. It reads a JSON request file,
 * fills the data store, runs the named validator on the operation's data entities and prints one
 * line a message.
 */
package kd.swc.hsbs.example;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 示例：按请求文件执行一个操作校验器
 */
public class ValidatorRunner {

    /**
     * @param args the request file's path
     */
    public static void main(String[] args) throws Exception {
        // The print stream is UTF-8 with autoflush on, so the Chinese message texts print intact
        // whatever the platform's default encoding is.
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        // The request path is the only argument; with no argument, args[0] throws
        // ArrayIndexOutOfBoundsException.
        JsonNode request = new ObjectMapper().readTree(new File(args[0]));
        // Each field of "store" names an entity and holds an array of its rows; path returns a
        // missing node when the key is absent, and a missing node has no fields, so nothing is
        // stored.
        Iterator<Map.Entry<String, JsonNode>> store = request.path("store").fields();
        while (store.hasNext()) {
            Map.Entry<String, JsonNode> entity = store.next();
            // Rows are stored before the validator is built and run, so the queries it makes
            // during validate see them.
            SWCDataServiceHelper.setRows(entity.getKey(), toCollection(entity.getValue()));
        }
        OperateOption option = new OperateOption();
        Iterator<Map.Entry<String, JsonNode>> variables = request.path("options").fields();
        while (variables.hasNext()) {
            Map.Entry<String, JsonNode> variable = variables.next();
            // asText turns every option value into text, so a JSON 1 is stored as "1".
            option.setVariableValue(variable.getKey(), variable.getValue().asText());
        }
        // Each element of "dataEntities" becomes one data object wrapped for the operation; array
        // order sets the 1-based positions in the printed lines.
        ExtendedDataEntity[] dataEntities = toCollection(request.path("dataEntities")).stream()
            .map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        // The class must have a no-argument constructor and extend AbstractValidator, or the
        // reflection or the cast throws.
        AbstractValidator validator = (AbstractValidator) Class.forName(request.path("validator").asText())
            .getDeclaredConstructor().newInstance();
        List<String> lines = run(validator, request.path("operationKey").asText(), option, dataEntities);
        lines.forEach(out::println);
        // Prints a marker so that a run with no messages still gives output.
        if (lines.isEmpty()) {
            out.println("no messages");
        }
    }

    /**
     * Runs the validator on the data entities as the host does.
     * @return one line a message: the entity's 1-based position, its level and its text; or the
     * refusal of the operation
     */
    public static List<String> run(AbstractValidator validator, String operationKey, OperateOption option,
        ExtendedDataEntity[] dataEntities) {
        // All three setters run before validate, which reads the entities, key and option from the
        // validator.
        validator.setDataEntities(dataEntities);
        validator.setOperateKey(operationKey);
        validator.setOption(option);
        List<String> lines = new ArrayList<>();
        try {
            validator.validate();
        } catch (KDBizException e) {
            // A refusal drops any message recorded before the throw; the result is this one line.
            lines.add("refused: " + e.getMessage());
            return lines;
        }
        // indexOf uses equals, which ExtendedDataEntity does not override, so the message's entity
        // is matched by identity; an entity outside the array gives position 0.
        List<ExtendedDataEntity> entities = Arrays.asList(dataEntities);
        for (AbstractValidator.Message message : validator.getMessages()) {
            // For the second entity and an error this gives "2 Error: " and then the text.
            lines.add((entities.indexOf(message.getDataEntity()) + 1) + " " + message.getLevel() + ": "
                + message.getText());
        }
        return lines;
    }

    /**
     * An empty or missing node gives an empty collection, because iterating it yields no elements.
     */
    private static DynamicObjectCollection toCollection(JsonNode array) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        for (JsonNode node : array) {
            collection.add(toDynamicObject(node));
        }
        return collection;
    }

    /**
     * Each JSON field becomes one property; toValue recurses back here for nested objects.
     */
    private static DynamicObject toDynamicObject(JsonNode node) {
        DynamicObject dynamicObject = new DynamicObject();
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            dynamicObject.set(field.getKey(), toValue(field.getValue()));
        }
        return dynamicObject;
    }

    /**
     * Integers are tested before other numbers because integers are numbers too: 900 becomes the
     * Long 900, 1.5 becomes a BigDecimal, JSON null becomes null, and booleans or strings become
     * text, so true is stored as "true".
     */
    private static Object toValue(JsonNode node) {
        if (node.isObject()) {
            return toDynamicObject(node);
        }
        if (node.isArray()) {
            return toCollection(node);
        }
        if (node.isIntegralNumber()) {
            return node.asLong();
        }
        if (node.isNumber()) {
            return node.decimalValue();
        }
        return node.isNull() ? null : node.asText();
    }
}
