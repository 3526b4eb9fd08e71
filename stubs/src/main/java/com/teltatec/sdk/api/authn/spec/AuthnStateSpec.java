/* Stand-in for the host's SDK (authentication API): a state, its model class and the actions it offers. */
package com.teltatec.sdk.api.authn.spec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AuthnStateSpec<M> {
    private final String status;
    private final Class<?> modelClass;
    private final List<AuthnActionSpec<?>> actions;

    private AuthnStateSpec(Builder<M> builder) {
        this.status = builder.status;
        this.modelClass = builder.modelClass;
        this.actions = Collections.unmodifiableList(new ArrayList<>(builder.actions));
    }

    public String getStatus() {
        return status;
    }

    public Class<?> getModelClass() {
        return modelClass;
    }

    public List<AuthnActionSpec<?>> getActions() {
        return actions;
    }

    public static class Builder<M> {
        private String status;
        private Class<?> modelClass;
        private final List<AuthnActionSpec<?>> actions = new ArrayList<>();

        public Builder() {
        }

        public Builder<M> status(String status) {
            this.status = status;
            return this;
        }

        public Builder<M> modelClass(Class<?> modelClass) {
            this.modelClass = modelClass;
            return this;
        }

        /**
         * Copies the status and actions of the given state and sets the model class.
         */
        public Builder<M> template(AuthnStateSpec<?> stateSpec, Class<?> modelClass) {
            this.status = stateSpec.getStatus();
            this.modelClass = modelClass;
            stateSpec.getActions().forEach(this::action);
            return this;
        }

        /**
         * Adds the action, or puts it in the place of an action with the same id.
         */
        public Builder<M> action(AuthnActionSpec<?> actionSpec) {
            for (int i = 0; i < actions.size(); i++) {
                if (actions.get(i).getId().equals(actionSpec.getId())) {
                    actions.set(i, actionSpec);
                    return this;
                }
            }
            actions.add(actionSpec);
            return this;
        }

        public AuthnStateSpec<M> build() {
            return new AuthnStateSpec<>(this);
        }
    }
}
