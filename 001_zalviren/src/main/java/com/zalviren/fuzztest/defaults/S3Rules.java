/*
 * Proposes a mocked result for two S3 client calls, getObject and putObject, when the call takes
 * an AmazonS3 parameter and its descriptor matches exactly. For each, it builds a new instance of
 * the call's declaring type with a no-arg constructor, sets a fixed string on it through a setter
 * found by reflection, and returns one candidate holding those expressions plus a mocked call on
 * the receiver that returns the built instance. Any other call, or a missing setter, yields an
 * empty list.
 */
package com.zalviren.fuzztest.defaults;

import com.zalviren.fuzztest.suggestion.Depth;
import com.zalviren.fuzztest.suggestion.DepthCandidate;
import com.zalviren.fuzztest.suggestion.DepthSuggester;
import com.zalviren.fuzztest.suggestion.TargetSuggester;
import com.zalviren.fuzztest.invoke.MockSetup;
import com.zalviren.tir.ExpressionArgument;
import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.ast.StringConstant;
import com.zalviren.tir.ast.core.InvocationExpression;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.ast.core.mocking.ReturnAction;
import com.zalviren.tir.ast.core.TirStatement;
import com.zalviren.tir.types.ExecutableInstance;
import com.zalviren.tir.types.ResolvedType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Suggests prepared results for the S3 getObject and putObject calls.
 */

public final class S3Rules
	implements DepthSuggester {

	private final ExpressionBuilder factory;

	public S3Rules(ExpressionBuilder factory, TargetSuggester rules) {
		this.factory = factory;
	}

	@Override
	public final List<DepthCandidate> suggest(TirExpression receiver, ExecutableInstance call, Depth depth) {
		// Without a parameter whose type name is the S3 client interface, neither rule applies.
		if (!Arrays.stream(call.getParameterTypes())
			.anyMatch(param -> param.getName().equals("com.amazonaws.services.s3.AmazonS3"))) {
			return Collections.emptyList();
		}

		if (call.getName().equals("getObject") &&
			call.getDescriptor().equals("(Ljava/lang/String;Ljava/lang/String;)" + "Lcom/amazonaws/services/s3/model/S3Object;")) {

			try {
				// Type of the object to build
				ResolvedType type = call.getDeclaringType();

				// This constant is both the stream's content and one of the listed expressions.
				StringConstant path = factory.stringConstant("file-name");

				// StringInputStream over that string
				InvocationExpression stream = factory.newInstance("com.amazonaws.util.StringInputStream", null, "(Ljava/lang/String;)V", null, path);

				// Construct the object and set the stream as its content
				InvocationExpression mock = factory.newInstance(type.toClass(), "()V");
				// getDeclaredMethod sees only methods declared on this class itself, not inherited
				// ones; if absent, the catch below drops the suggestion.
				ExecutableInstance setter = ExecutableInstance.of(ResolvedType.of(type.toClass()), type.toClass().getDeclaredMethod("setObjectContent", InputStream.class));
				InvocationExpression setterCall = factory.instanceCall(setter, mock, stream);

				ArrayList<TirExpression> required = new ArrayList<>();
				// The list holds the supporting expressions in creation order, with the mocked
				// call appended last and also passed as the argument's main statement.
				required.addAll(Arrays.asList(mock, path, stream, setterCall));

				// Arguments of the mocked call are wrapped by MockSetup, and its single action
				// returns the prepared object.
				TirStatement statement = ExpressionBuilder.mockedCall(call, receiver, MockSetup.wrapArguments(call), Collections.singletonList(new ReturnAction(mock)));
				required.add(statement);

				return Collections.singletonList(new DepthCandidate(new ExpressionArgument(required, statement), 10, this));

			} catch (NoSuchMethodException mnf) {
				// No setter: no suggestion
				return Collections.emptyList();
			}
		}

		if (call.getName().equals("putObject") && call.getDescriptor().equals("(Ljava/lang/String;Ljava/lang/String;Ljava/io/File;)" + "Lcom/amazonaws/services/s3/model/PutObjectResult;")) {
			try {
				// Type of the object to build
				ResolvedType type = call.getDeclaringType();

				// String to use as the content MD5
				StringConstant hash = factory.stringConstant("file-hash");

				// Construct the object and set the hash as its content MD5
				InvocationExpression mock = factory.newInstance(type.toClass(), "()V");
				ExecutableInstance setter = ExecutableInstance.of(ResolvedType.of(type.toClass()), type.toClass().getDeclaredMethod("setContentMd5", String.class));
				InvocationExpression setterCall = factory.instanceCall(setter, mock, hash);

				ArrayList<TirExpression> required = new ArrayList<>();
				// No stream here: only the hash constant, the new object and the setter call
				// precede the mocked call.
				required.addAll(Arrays.asList(hash, mock, setterCall));

				TirStatement statement = ExpressionBuilder.mockedCall(call, receiver, MockSetup.wrapArguments(call), Collections.singletonList(new ReturnAction(mock)));
				required.add(statement);

				return Collections.singletonList(new DepthCandidate(new ExpressionArgument(required, statement), 10, this));

			} catch (NoSuchMethodException mnf) {
				// No setter: no suggestion
				return Collections.emptyList();
			}
		}

		return Collections.emptyList();
	}
}
