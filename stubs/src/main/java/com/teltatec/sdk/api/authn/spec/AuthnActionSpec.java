/* Stand-in for the host's SDK (authentication API): an action, its model class (null when it
   takes no body) and the errors it can give. */
package com.teltatec.sdk.api.authn.spec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AuthnActionSpec<M> {
    private final String id;
    private final Class<M> modelClass;
    private final List<AuthnErrorSpec> errors;
    private final List<AuthnErrorDetailSpec> errorDetails;

    private AuthnActionSpec(Builder<M> builder) {
        this.id = builder.id;
        this.modelClass = builder.modelClass;
        this.errors = Collections.unmodifiableList(new ArrayList<>(builder.errors));
        this.errorDetails = Collections.unmodifiableList(new ArrayList<>(builder.errorDetails));
    }

    public String getId() {
        return id;
    }

    public Class<M> getModelClass() {
        return modelClass;
    }

    public List<AuthnErrorSpec> getErrors() {
        return errors;
    }

    public List<AuthnErrorDetailSpec> getErrorDetails() {
        return errorDetails;
    }

    public static class Builder<M> {
        private String id;
        private Class<M> modelClass;
        private final List<AuthnErrorSpec> errors = new ArrayList<>();
        private final List<AuthnErrorDetailSpec> errorDetails = new ArrayList<>();

        public Builder() {
        }

        public Builder<M> id(String id) {
            this.id = id;
            return this;
        }

        public Builder<M> modelClass(Class<M> modelClass) {
            this.modelClass = modelClass;
            return this;
        }

        /**
         * Copies the id, model class, errors and error details of the given action.
         */
        public Builder<M> template(AuthnActionSpec<M> actionSpec) {
            this.id = actionSpec.getId();
            this.modelClass = actionSpec.getModelClass();
            actionSpec.getErrors().forEach(this::error);
            actionSpec.getErrorDetails().forEach(this::errorDetail);
            return this;
        }

        public Builder<M> error(AuthnErrorSpec error) {
            if (!errors.contains(error)) {
                errors.add(error);
            }
            return this;
        }

        public Builder<M> errorDetail(AuthnErrorDetailSpec errorDetail) {
            if (!errorDetails.contains(errorDetail)) {
                errorDetails.add(errorDetail);
            }
            return this;
        }

        public AuthnActionSpec<M> build() {
            return new AuthnActionSpec<>(this);
        }
    }
}
