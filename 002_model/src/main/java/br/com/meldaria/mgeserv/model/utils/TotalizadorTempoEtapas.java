/*
 * Sums step minutes over a tree with a depth-first walk that adds each node's VALOR, either as a
 * time converted to minutes or, when TIPVALOR is P, as a percentage. A parameter read once in the
 * constructor picks the mode. When set, percentages are pooled and later applied to the project's
 * remaining minutes. When unset, each percentage is taken of the allocated minutes at once.
 */
package br.com.meldaria.mgeserv.model.utils;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.util.Iterator;

public class TotalizadorTempoEtapas {

	double totalMinutosAlocadosProjeto;
	double totalMinutosEtapas = 0;
	double totalMinutosEtapasPerc = 0;
	boolean calcHorasRestanteProj;

	public TotalizadorTempoEtapas(DefaultTreeNode noRaiz, int totalMinutosAlocados) throws Exception {

		this.totalMinutosAlocadosProjeto = totalMinutosAlocados;
		calcHorasRestanteProj = MGECoreParameter.getParameterAsBoolean("serv.calcula.percentual.sobre.horas.restantes.projeto");
		processa(noRaiz);
		// With 600 allocated, one 120-minute step and one 50% step: set, 120 + (480 × 50)/100 =
		// 360; unset, 120 + 600 × 50/100 = 420. If the fixed minutes reach the allocation, the
		// pooled percentage is dropped.
		if ((totalMinutosAlocadosProjeto > totalMinutosEtapas) && (calcHorasRestanteProj == true)) {
				processaPercentual();
		}
	}

	public int getTotalMinutosEtapas() {
		return (int) totalMinutosEtapas;
	}

	/**
	 * Stays zero when the parameter is unset, since only the pooled branch adds to it.
	 */
	public int getTotalMinutosEtapasPerc() {
		return (int) totalMinutosEtapasPerc;
	}

	private void processaPercentual() {
		totalMinutosEtapas += ((totalMinutosAlocadosProjeto - totalMinutosEtapas) * totalMinutosEtapasPerc) / 100;
	}

	private void processa(DefaultTreeNode no) {
		BigDecimal valorModelo;
		DynamicVO etapaVO;

		try {
			if (no == null)
				return;

			etapaVO = no.getNodeVO();
			if (calcHorasRestanteProj == true) {
				if (etapaVO != null) {
					valorModelo = BigDecimalUtil.getValueOrZero((BigDecimal) etapaVO.getProperty("VALOR"));
					if ("P".equals(etapaVO.getProperty("TIPVALOR"))) {
						totalMinutosEtapasPerc += valorModelo.doubleValue();
					} else {
						totalMinutosEtapas += TimeUtils.time2Minutes(valorModelo).intValue();
					}
				}
								
				for (Iterator ite = no.getChildren().iterator(); ite.hasNext();) {
					DefaultTreeNode noFilho = (DefaultTreeNode) ite.next();
					processa(noFilho);
				}
			} else {
				if (etapaVO != null) {
					valorModelo = BigDecimalUtil.getValueOrZero((BigDecimal) etapaVO.getProperty("VALOR"));
					if ("P".equals(etapaVO.getProperty("TIPVALOR"))) {
						totalMinutosEtapas += (totalMinutosAlocadosProjeto * valorModelo.doubleValue()) / 100;
					} else {
						totalMinutosEtapas += TimeUtils.time2Minutes(valorModelo).intValue();
					}
				}
				for (Iterator ite = no.getChildren().iterator(); ite.hasNext();) {
					DefaultTreeNode noFilho = (DefaultTreeNode) ite.next();
					processa(noFilho);
				}
			}	
		} catch (Exception e) {
			// A failure prints its trace and ends this call, while the totals already added are
			// kept.
			e.printStackTrace();
		}
	}
}
