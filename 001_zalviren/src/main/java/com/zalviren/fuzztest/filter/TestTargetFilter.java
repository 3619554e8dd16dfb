/*
 * Decides which classes and methods are eligible as test targets, relative to one target class and
 * a list of allowed name prefixes. A class passes when it matches a prefix or the options include
 * unlisted classes. It must also not be private, final, nested, the target itself, in an excluded
 * framework package, or the one named service class. A method passes when it is not final or
 * private, is not equals or hashCode, is accessible from the target's package, is testable and is
 * not declared on an interface.
 */
package com.zalviren.fuzztest.filter;

import com.zalviren.util.IndentationUtil;
import com.zalviren.index.ClassIndex;
import com.zalviren.tir.types.ExecutableInstance;
import com.zalviren.tir.types.ResolvedType;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class TestTargetFilter implements TargetFilter {
    private TestTargetFilter() {}

    private List<String> allowedPrefixes = new ArrayList<>();
    private ResolvedType targetClass;

    public TestTargetFilter(List<String> allowedPrefixes, ResolvedType targetClass) {
        this.allowedPrefixes = allowedPrefixes;
        this.targetClass = targetClass;
    }
    @Override
    public final boolean isEligibleClass(final ResolvedType type, final FilterOptions options) {
        final int modifiers = type.toClass().getModifiers();
        final boolean isPrivate = Modifier.isPrivate(modifiers);
        final boolean isFinal = Modifier.isFinal(modifiers);
        final boolean isDiffblueTarget = type.equals(targetClass);
        // Framework classes and nested classes are skipped
        final boolean isFrameworkOrNestedClass = (type.getInternalName().startsWith("org/springframework/amqp")
                || type.getInternalName().startsWith("org/springframework/beans")
                || type.getInternalName().startsWith("org/springframework/boot")
                || type.getInternalName().startsWith("org/springframework/cloud")
                || type.getInternalName().startsWith("org/springframework/data")
                || type.getInternalName().startsWith("org/springframework/integration")
                || type.getInternalName().startsWith("org/springframework/scheduling")
                || type.getInternalName().startsWith("org/springframework/security")
                || type.getInternalName().startsWith("org/springframework/aop")
                || type.getInternalName().startsWith("org/mybatis/spring")
                || type.getInternalName().contains("$"));
        // Prefixes are matched against the dotted name, so "a.b." accepts a.b.C, whereas the
        // exclusions above use slash-separated internal names.
        final boolean isIncluded =
                allowedPrefixes.stream().anyMatch(prefix -> type.getName().startsWith(prefix));
        final boolean nonMockedService =
                type.getInternalName().equals("com/example/servicetest/DiffblueNonMockedTestService");
        final boolean skip = isPrivate || isFinal || isDiffblueTarget || isFrameworkOrNestedClass || nonMockedService;

        // A public, non-final a.b.C with prefix "a.b." is eligible. a.b.C$D is not, even with
        // includeUnlisted set, because any skip condition wins.
        return (options.getIncludeUnlisted() || isIncluded) && !skip;
    }


    @Override
    public final boolean isEligibleMethod(final ExecutableInstance method, final ClassIndex index) {
        final int modifiers = method.getExecutable().getModifiers();
        final boolean skipMethod = Modifier.isFinal(modifiers)
                || Modifier.isPrivate(modifiers)
                || method.getName().equals("equals")
                || method.getName().equals("hashCode");
        // Accessibility is judged from the package of targetClass, not from the package of the
        // method's own class.
        return !skipMethod
                && index.isAccessibleFrom(method.getExecutable(), IndentationUtil.packageOf(targetClass.toClass()))
                && method.isTestable()
                && !method.getDeclaringType().isInterface();
    }

}
