/*
 * Builds one test case that touches many TIR node kinds and checks that TirJson and TirParser
 * round-trip it exactly. It also checks that each kind of broken file fails with its own
 * exception. sampleTest assembles the statements, and parse writes JSON to a temporary file
 * because TirParser reads from a path. The second test damages fresh copies of the serialized
 * document one way at a time.
 */
package com.zalviren.tir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalviren.cover.common.AnnotationKind;
import com.zalviren.cover.common.ClassLiteral;
import com.zalviren.tir.ast.core.InvocationExpression;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.ast.core.mocking.EqualsArgMatcher;
import com.zalviren.tir.ast.core.mocking.ReturnAction;
import com.zalviren.tir.types.ExpressionContext;
import com.zalviren.tir.types.ResolvedType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Consumer;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TirJsonTest {
    public enum Color { RED, GREEN }

    public static class Sample {
        public int size;

        public Sample(int size) {
            this.size = size;
        }

        public String greet(String name) {
            return "hi " + name;
        }
    }

    private final ExpressionContext context = new ExpressionContext(getClass().getClassLoader());
    private final ExpressionBuilder builder = new ExpressionBuilder(context);
    private final ResolvedType sample = ResolvedType.of(Sample.class);

    @TempDir
    Path dir;

    private TestCase sampleTest() {
        // An input named repo, marked MOCK_BEAN and later assigned the type reference, so inputs
        // and their configuration are serialized too.
        TirInput repo = new TirInput(sample, "repo", List.of(new TirConfig(AnnotationKind.MOCK_BEAN)));
        TirExpression size = ExpressionBuilder.intConstant(3);
        TirExpression made = builder.newInstance(Sample.class, "(I)V", size);
        TirExpression name = ExpressionBuilder.stringConstant("x");
        InvocationExpression act = builder.instanceCall(Sample.class, "greet",
                "(Ljava/lang/String;)Ljava/lang/String;", made, name);
        TirExpression mock = ExpressionBuilder.newValue(sample);
        TirExpression expected = ExpressionBuilder.stringConstant("hi x");
        TirExpression placeholder = ExpressionBuilder.typeReference(sample);
        TirExpression array = ExpressionBuilder.newArray(ResolvedType.STRING, name, expected);
        // Covers constants of several kinds (enum, char, NaN double), a mock with an argument
        // matcher and a return action, both assertion kinds, field access, assignment, array
        // creation and array length.
        List<TirExpression> statements = List.of(size, made, name, act, mock, expected,
                ExpressionBuilder.mockedCall(act.getExecutable(), mock, List.of(new EqualsArgMatcher(name)),
                        List.of(new ReturnAction(expected))),
                ExpressionBuilder.assertEquals(expected, act, "greeting", false),
                ExpressionBuilder.assertInstanceOf(ResolvedType.STRING, act, null, true),
                ExpressionBuilder.constant(ResolvedType.of(Color.class), Color.GREEN),
                ExpressionBuilder.constant(ResolvedType.of(char.class), 'c'),
                ExpressionBuilder.constant(ResolvedType.of(double.class), Double.NaN),
                builder.fieldAccess(sample, made, "size"), placeholder,
                ExpressionBuilder.assign(repo, placeholder), array, ExpressionBuilder.arrayLength(array));
        // act is the target and repo the only input, and the WEB_MVC_TEST configuration carries a
        // controllers attribute holding a class literal.
        return builder.build(statements, act, new TreeSet<>(List.of(repo)), List.of(new TirConfig(AnnotationKind.WEB_MVC_TEST,
                Map.of("controllers", new ClassLiteral[] {new ClassLiteral(Sample.class.getName(), "Sample")}))),
                act.getExecutable());
    }

    /**
     * TirParser reads from a path, so the JSON is first written to a file in the temporary folder.
     */
    private TestCase parse(String json) throws Exception {
        Path file = dir.resolve("test.json");
        Files.writeString(file, json);
        return TirParser.parse(file.toString(), context);
    }

    @Test
    void aTestSurvivesTheRoundTripByteForByte() throws Exception {
        TestCase test = sampleTest();
        String json = TirJson.toJson(test).toJSONString();

        TestCase parsed = parse(json);

        // Serializing the parsed test must give the same string, not just equal content.
        assertEquals(json, TirJson.toJson(parsed).toJSONString());
        assertEquals(test.getContent(), parsed.getContent());
        // 3 is the position of act in the statement list.
        assertEquals(3, parsed.getActIndex());
    }

    @Test
    void eachKindOfBadFileFailsWithItsOwnError() throws Exception {
        String json = TirJson.toJson(sampleTest()).toJSONString();

        // Dropping the last character leaves invalid JSON, so the JSON parser fails before any TIR
        // check.
        assertThrows(ParseException.class, () -> parse(json.substring(0, json.length() - 1)));
        // An unknown class name surfaces as NoClassDefFoundError rather than InvalidTirException.
        assertThrows(NoClassDefFoundError.class, () -> parse(json.replace(Sample.class.getName(), "no.such.Sample")));
        // Each breakage keeps valid JSON but damages the structure. They are, in order: no target,
        // a target at index 2 (the string constant, not the call), an unknown statement kind,
        // statement 1 naming itself as its first argument, and an argument index beyond the list.
        List<Consumer<JSONObject>> breakages = List.of(
            doc -> doc.remove("target"),
            doc -> doc.put("target", 2L),
            doc -> statement(doc, 1).put("kind", "teleport"),
            doc -> ((JSONArray) statement(doc, 1).get("arguments")).set(0, 1L),
            doc -> ((JSONArray) statement(doc, 1).get("arguments")).set(0, 99L));
        for (Consumer<JSONObject> breakage : breakages) {
            // The document is reparsed for each breakage so damage never accumulates.
            JSONObject doc = (JSONObject) JSONValue.parse(json);
            breakage.accept(doc);
            // The message is the broken document, supplied lazily.
            assertThrows(InvalidTirException.class, () -> parse(doc.toJSONString()), doc::toJSONString);
        }
    }

    /**
     * The statements array holds JSON objects that are read as maps, hence the unchecked cast.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> statement(JSONObject doc, int index) {
        return (Map<String, Object>) ((JSONArray) doc.get("statements")).get(index);
    }
}
