/* Stand-in for the host's SDK (authentication API): reads one value from an API body or from a form parameter. */
package com.teltatec.sdk.api.authn.util;

import com.teltatec.sdk.api.authn.exception.AuthnErrorException;

import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;

public class ParamMapping<M, V> {
    private final String parameterName;
    private final Class<M> modelClass;
    private final Function<M, V> fromModel;
    private final Function<String, V> fromParameter;

    public ParamMapping(String parameterName, Class<M> modelClass, Function<M, V> fromModel,
                        Function<String, V> fromParameter) {
        this.parameterName = parameterName;
        this.modelClass = modelClass;
        this.fromModel = fromModel;
        this.fromParameter = fromParameter;
    }

    /**
     * For an API request, the body read as the model class through fromModel; otherwise the form
     * parameter through fromParameter.
     *
     * @throws AuthnErrorException with an INVALID_REQUEST error when the body can't be read
     */
    public V getValue(HttpServletRequest req) throws AuthnErrorException {
        AuthnApiSupport support = AuthnApiSupport.getDefault();
        if (support.isApiRequest(req)) {
            return fromModel.apply(support.readModel(req, modelClass));
        }
        return fromParameter.apply(req.getParameter(parameterName));
    }
}
