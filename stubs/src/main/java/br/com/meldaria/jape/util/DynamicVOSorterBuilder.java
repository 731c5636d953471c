// Stand-in for the ERP platform's builder of sorters over lists of DynamicVO.
package br.com.meldaria.jape.util;

import java.util.Comparator;

import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.ListSorter;

public class DynamicVOSorterBuilder {

	/**
	 * A sorter of DynamicVO lists by the comma-separated fields; direction 1 (or any non-negative) sorts
	 * ascending, a negative one descending. Empty values go last.
	 */
	public static ListSorter buildSorter(String fields, final int direction) {
		final String[] names = fields.split(",");
		Comparator<Object> cmp = new Comparator<Object>() {
			public int compare(Object a, Object b) {
				for (String n : names) {
					int c = ListSorter.compareValues(((DynamicVO) a).getProperty(n.trim()), ((DynamicVO) b).getProperty(n.trim()));
					if (c != 0) {
						return direction < 0 ? -c : c;
					}
				}
				return 0;
			}
		};
		return new ListSorter(cmp);
	}
}
