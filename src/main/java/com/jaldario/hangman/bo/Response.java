/*
 * Immutable-field JSON envelope pairing an integer code with a generic content payload; Jackson
 * builds it through the annotated constructor and skips any unknown JSON properties.
 */
package com.jaldario.hangman.bo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class Response<T> implements Serializable {

    public final int code;
    public final T content;

    @JsonCreator
    public Response(@JsonProperty("code") int code, @JsonProperty("content") T content) {
        this.code = code;
        this.content = content;
    }

}
