package br.com.meldaria.mgeserv.model.services.simulacao;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Classe simples e leve que tem um comportamento semelhante ao RecordSet do Delphi
 */
public class RecordSet {
	/**
	 * -1 means "before the first row": get and set throw until next() or append() moves onto a
	 * row.
	 */
	public int currentIndex = -1;
	public List<Map<String, RecordColumn>> rows = new ArrayList<Map<String, RecordColumn>>();
	
	/**
	 * Faz um append do RecordSet e posiciona na nova linha
	 */
	public void append() {
		// Sets the index before adding the row; the index is the current size, which is where
		// add() puts the new row. With 3 rows the index becomes 3.
		this.goToRow(rows.size());
		rows.add(new HashMap<String, RecordColumn>());
	}
	
	/**
	 * Navega até o inicio do RecordSet
	 */
	public void goToStart() {
		// Going back to -1 lets a while(next()) loop start again at row 0 and visit every row.
		this.goToRow(-1);
	}
	
	/**
	 * Navega para a linha indicada
	 * @param index A linha a ser indicada
	 */
	public void goToRow(int index) {
		currentIndex = index;
	}
	
	/**
	 * Retorna o conteudo do campo indicado
	 * @param name Nome do campo
	 * @return O conteudo do campo indicado
	 */
	public Object get(String name) {
		valPosition();
		Map<String, RecordColumn> column = rows.get(currentIndex);
		// A field that was never set gives null, the same as a field set to null.
		if(column.containsKey(name))return column.get(name).value;
		return null;
	}
	
	/**
	 * Retorna o BigDecimal deste campo. Caso o campo seja nulo, irá retornar nulo
	 * Caso o campo não possa ser covertido em um BigDecimal, será retornado um BigDecimal nulo
	 * @param name O nome do campo
	 * @return O BigDecimal convertido ou BigDecimal nulo caso ocorra algum problema
	 */
	public BigDecimal asBigDecimal(String name) {
		Object value = this.get(name);
		if(value instanceof BigDecimal || value == null) return (BigDecimal) value;
		BigDecimal bValue=null;
		try {
			// String.valueOf lets numbers and text both convert, e.g. Integer 7 becomes "7". Text
			// that does not parse leaves bValue null, so the caller gets null rather than an
			// exception.
			bValue=new BigDecimal(String.valueOf(value));
		} catch (Exception e) {}
		return bValue;
	}
	
	public int asInt(String name) {
		BigDecimal b = asBigDecimal(name);
		// Null or text that does not parse gives 0. intValue drops the fraction, so 2.9 gives 2.
		return b == null ? 0 : b.intValue();
	}
	
	public double asDouble(String name) {
		BigDecimal b = asBigDecimal(name);
		return b == null ? 0.0 : b.doubleValue();
	}
	
	private void valPosition() {
		if(currentIndex < 0) throw new IllegalStateException("RecordSet: posição inválida");
	}
	
	/**
	 * Remove a linha atual do RecordSet
	 */
	public void removeRow() {
		// ArrayList shifts the later rows down, so currentIndex steps back one and the next
		// call to next() moves onto the row that followed.
		rows.remove(currentIndex);
		currentIndex--;
	}
	
	/**
	 * Define um novo conteudo para o campo
	 * @param name Nome do campo
	 * @param val Novo conteudo para o campo
	 */
	public void set(String name, Object val) {
		// This version always marks the column dirty. The three-argument set marks it dirty only
		// when the column already exists.
		RecordColumn c = set(name, val, null);
		c.isDirty = true;
	}
	
	public RecordColumn set(String name, Object val, String origValue) {
		valPosition();
		Map<String, RecordColumn> column = rows.get(currentIndex);
		RecordColumn c = null;
		if(column.containsKey(name)) {
			c = column.get(name);
			c.setValue(val);
		}
		else {
			// origValue is kept only when the column is created. Later sets change value but never
			// origValue.
			c = new RecordColumn(val, origValue);
			column.put(name, c);
		}
		return c;
	}
	
	public boolean isNull(String fieldName) {
		Map<String, RecordColumn> column = rows.get(currentIndex);
		RecordColumn c = column.get(fieldName);
		// Tests origValue, not value. A column created with set(name, val) has a null origValue. A
		// missing column also counts as null.
		if(c != null) return StringUtils.getEmptyAsNull(c.origValue) == null;
		return true;
	}
	
	/**
	 * Avança uma linha no RecordSet e retorna se foi possivel ir para a próxima
	 * @return Se foi possivel avançar para a próxima linha
	 */
	public boolean next() {
		// On the last row this returns false and does not move, so currentIndex stays on that row.
		if(currentIndex < rows.size() - 1) {
			currentIndex++;
			return true;
		}
		return false;
	}
	
	public static class RecordColumn {
		public Object value;
		public String origValue;
		public boolean isDirty;
		
		public RecordColumn(Object value, String origValue) {
			super();
			this.value = value;
			this.origValue = origValue;
		}
		
		public void setValue(Object value) {
			this.value = value;
			this.isDirty = true;
		}
	}
}
