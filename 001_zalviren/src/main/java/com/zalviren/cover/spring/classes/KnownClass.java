package com.zalviren.cover.spring.classes;

/** Spring classes the engine recognises by name, since they live in the user's class loader. */
public enum KnownClass {
    MOCK_MVC("org.springframework.test.web.servlet.MockMvc"),
    REQUEST_BUILDER("org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder"),
    /**
     * The marker on Spring Data's base repository interfaces (CrudRepository, JpaRepository...):
     * a user repository's supertypes that carry it are the repository types to keep.
     */
    MARKER_ANNOTATION("org.springframework.data.repository.NoRepositoryBean");

    private final String className;

    KnownClass(final String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }
}
