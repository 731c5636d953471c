// Stand-in for the ERP platform's criteria builder (expression tokens over an entity joined with AND, plus parameters).
package br.com.meldaria.jape.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Tokens in the finder language ({@code this.FIELD}, {@code ?}, {@code inCollection[]}, macros), joined with AND. */
public class Criteria {

	private final List<String> tokens = new ArrayList<String>();
	private final List<Object> params = new ArrayList<Object>();

	public Criteria() {
	}

	public void addTokenAnd(String token) {
		tokens.add(token);
	}

	public void addTokenAnd(String token, Object[] tokenParams) {
		tokens.add(token);
		if (tokenParams != null) {
			params.addAll(Arrays.asList(tokenParams));
		}
	}

	public void addTokenAnd(String token, Collection<?> tokenParams) {
		tokens.add(token);
		if (tokenParams != null) {
			params.addAll(tokenParams);
		}
	}

	/** Parameters in the order of their tokens. */
	public List<Object> getParams() {
		return params;
	}

	public boolean isEmpty() {
		return tokens.isEmpty();
	}

	/** Each token in parentheses, joined with AND. */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (String t : tokens) {
			if (sb.length() > 0) {
				sb.append(" AND ");
			}
			sb.append('(').append(t).append(')');
		}
		return sb.toString();
	}
}
