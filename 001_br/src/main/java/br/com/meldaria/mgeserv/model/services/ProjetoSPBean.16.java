package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.colorpalette.ColorPalette;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.ejb.SessionBean;

import org.jdom.CDATA;
import org.jdom.Element;

public class ProjetoSPBean implements SessionBean {
    /**
     * Collects tasks into lanes per executor, tracks per-project colour and earliest start, and
     * renders everything as a timeline XML element.
     */
    private static class GanttTimeLine {
        private Map<String, GanttLane> lanes;
        private Map<BigDecimal, ProjetoInfo> projetos;
        private Date dataInicio;
        /**
         * SimpleDateFormat is not thread-safe, so each timeline keeps its own instance.
         */
        private SimpleDateFormat dateFormat;
        private String toolTipTaskExpression;
        /**
         * Group 1 is F or V, group 2 the optional "EtapaProjeto." prefix, group 3 the name up to
         * the first closing brace. $F{X} reads X from the project VO, and $F{EtapaProjeto.X} reads
         * it from the stage VO.
         */
        private static Pattern toolTipVarsPattern = Pattern.compile("\\$(F|V)\\{(EtapaProjeto\\.)?([^}]+?)\\}");
        private Map<String, String> specialTooltipExpressions = new HashMap<>();

        private ColorPalette colors = new ColorPalette();

        public GanttTimeLine() throws Exception {
            lanes = new LinkedHashMap<>();
            projetos = new HashMap<>();

            // Midnight of the current day, so the timeline never begins after today even if every
            // task starts later.
            dataInicio = new Date(TimeUtils.clearTime(System.currentTimeMillis()));

            dateFormat = new SimpleDateFormat("dd/MM/yyyy");

            specialTooltipExpressions = new HashMap<>();
            // Checked before the F/V branch, so these two fields are never read from a VO. The
            // substituted text is itself a placeholder and is left unexpanded by buildToolTip.
            specialTooltipExpressions.put("$F{EtapaProjeto.DTCEDOINIPREV}", "$F{INICIO_PREVISTO_CORRENTE}");
            specialTooltipExpressions.put("$F{EtapaProjeto.DTCEDOFIMPREV}", "$F{FIM_PREVISTO_CORRENTE}");
        }

        public void setToolTipTaskExpression(String value) {
            toolTipTaskExpression = value;
        }

        public String formatDate(Date d) {
            return dateFormat.format(d);
        }

        /**
         * Only valid for projects already registered by addTask. Any other key makes projetos.get
         * return null.
         */
        public String getCorProjeto(BigDecimal projeto) {
            return projetos.get(projeto).cor;
        }

        public Date inicioProjeto(BigDecimal projeto) {
            return projetos.get(projeto).inicio != null ? projetos.get(projeto).inicio : dataInicio;
        }

        public String buildToolTip(DynamicVO fapVO, DynamicVO etapaVO, Map<String, String> variaveis) {
            try {
                StringBuffer toolTipBuf = new StringBuffer();
                Matcher matcher = toolTipVarsPattern.matcher(toolTipTaskExpression);
                while (matcher.find()) {
                    String replacement = matcher.group(0);
                    String type = matcher.group(1);
                    String name = matcher.group(3);
                    if (specialTooltipExpressions.containsKey(replacement)) {
                        replacement = specialTooltipExpressions.get(replacement);
                    } else if ("F".equals(type)) {
                        Object value = null;
                        if (StringUtils.getEmptyAsNull(matcher.group(2)) == null) {
                            value = fapVO.getProperty(name);
                        } else {
                            value = etapaVO.getProperty(name);
                        }
                        if (value == null) {
                            replacement = "";
                        } else if (value instanceof Timestamp) {
                            replacement = formatDate((Date) value);
                        } else {
                            replacement = value.toString();
                        }
                    } else if ("V".equals(type)) {
                        if ("PATH_ETAPA".equals(name)) {
                            replacement = getPathEtapa(etapaVO);
                        } else if (variaveis.containsKey(name)) {
                            replacement = variaveis.get(name);
                        }
                    }
                    // quoteReplacement keeps any $ or \ inside a value from being read as a group
                    // reference. A $V{...} name that is neither PATH_ETAPA nor in variaveis keeps
                    // its matched text, so unknown variables stay in the output verbatim.
                    matcher.appendReplacement(toolTipBuf, Matcher.quoteReplacement(replacement));
                }
                matcher.appendTail(toolTipBuf);
                return toolTipBuf.toString();
            } catch (Exception e) {
                e.printStackTrace();
                return "<b>Houve um problema na avaliação do texto descritivo.<br/>Verifique o parâmetro \"Expressão para texto complementar em etapas\"</b>";
            }
        }

        /**
         * Walks up the EtapaPai chain, prepending each parent, so the path reads from the root
         * down. For example: "Fase A >> Etapa 1".
         */
        public String getPathEtapa(DynamicVO etapaVO) {
            StringBuffer pathBuf = new StringBuffer();
            do {
                if (pathBuf.length() == 0) {
                    pathBuf.append(etapaVO.asString("DESCRICAO"));
                } else {
                    pathBuf.insert(0, " >> ").insert(0, etapaVO.asString("DESCRICAO"));
                }
            } while ((etapaVO = etapaVO.asDymamicVO("EtapaPai")) != null);
            return pathBuf.toString();
        }

        public void addTask(EntityFacade entityFacade, BigDecimal codUsu, BigDecimal codFunc, BigDecimal nuFap,
                BigDecimal numEtapa, boolean concluida) throws Exception {
            DynamicVO etapaVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("EtapaProjeto",
                    new Object[] { nuFap, numEtapa });
            DynamicVO fapVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ProjetoServico", new Object[] { nuFap });

            // Planned time in minutes: VALOR plus VLRSUPLEMENTADOREA minus VLRSUPLEMENTAREA.
            int horasPrevistas = TimeUtils.time2Minutes(etapaVO.asBigDecimal("VALOR")).intValue();
            horasPrevistas += TimeUtils.time2Minutes(etapaVO.asBigDecimal("VLRSUPLEMENTADOREA")).intValue();
            horasPrevistas -= TimeUtils.time2Minutes(etapaVO.asBigDecimal("VLRSUPLEMENTAREA")).intValue();

            int diasPrevistos = calcularDiasPrevistos(horasPrevistas);

            GanttTask t = new GanttTask(this, nuFap, etapaVO.asString("DESCRICAO"), diasPrevistos);
            t.done = concluida;
            t.inicio = etapaVO.asTimestamp("DTCEDOINIPREV");
            t.fim = etapaVO.asTimestamp("DTCEDOFIMPREV");
            // Flags tasks without a planned start, whose dates are later derived in
            // GanttTask.buildXML.
            if (t.inicio == null) {
                t.addProperty("AGENDAMENTO_NAO_PREVISTO", "S");
            }
            t.addProperty("NUFAP", nuFap.toString());
            t.addProperty("NUMETAPA", numEtapa.toString());

            Map<String, String> variaveis = new HashMap<>();
            {
                // Pads to at least four digits, then inserts a colon before the last two. For
                // example, 130 becomes "0130" and then "01:30".
                StringBuffer horasPrevistasFormatado = new StringBuffer(TimeUtils.minutes2Time(horasPrevistas).toString());
                while (horasPrevistasFormatado.length() < 4) {
                    horasPrevistasFormatado.insert(0, '0');
                }
                horasPrevistasFormatado.insert(horasPrevistasFormatado.length() - 2, ":");
                variaveis.put("HORAS_PREVISTAS", horasPrevistasFormatado.toString());
            }
            t.textoToolTip = buildToolTip(fapVO, etapaVO, variaveis);

            ProjetoInfo projeto = projetos.get(nuFap);
            if (!projetos.containsKey(nuFap)) {
                projeto = new ProjetoInfo();
                String corFap = fapVO.asString("COR");
                if (StringUtils.getEmptyAsNull(corFap) == null) {
                    projeto.cor = colors.getNextColor();
                } else {
                    // COR holds a decimal integer, written here as unpadded hex. For example,
                    // "16711680" becomes "ff0000" and 255 becomes "ff". Only the first task seen
                    // for a project fixes its colour.
                    projeto.cor = new BigInteger(corFap.trim()).toString(16);
                }
                projetos.put(nuFap, projeto);
            }

            String descricaoLane;
            if (codUsu == null) {
                descricaoLane = "Executante indefinido";
            } else {
                DynamicVO usuarioVo = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Usuario",
                        new Object[] { codUsu });
                DynamicVO funcaoVo = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("TipoRecurso",
                        new Object[] { codFunc });
                String descrFuncao = funcaoVo.asString("NOMEFUNCAO");
                if (descrFuncao == null) {
                    descrFuncao = "Função não descrita";
                }
                descricaoLane = String.format("%s - %s [%s]", codUsu, usuarioVo.asString("NOMEUSU").trim(),
                        descrFuncao.trim());
            }

            // Lanes are keyed by their description text, so tasks with the same user and function
            // share one lane. The LinkedHashMap emits lanes in first-appearance order. All tasks
            // without a user fall into a single lane that has no properties.
            GanttLane lane = lanes.get(descricaoLane);
            if (lane == null) {
                lane = new GanttLane(descricaoLane);
                if (codUsu != null && codFunc != null) {
                    lane.addProperty("CODUSU", codUsu.toString());
                    lane.addProperty("CODFUNCAO", codFunc.toString());
                }
                lanes.put(descricaoLane, lane);
            }

            // The project start and the timeline start only ever move earlier. Tasks without a
            // start affect neither.
            if (t.inicio != null) {
                if (projeto.inicio == null || projeto.inicio.getTime() > t.inicio.getTime()) {
                    projeto.inicio = t.inicio;
                }
                if (dataInicio.getTime() > t.inicio.getTime()) {
                    dataInicio = t.inicio;
                }
            }
            lane.addTask(t);
        }

        /**
         * Truncates to whole 480-minute days. For example, 600 minutes gives 1.25, which becomes
         * 1. Anything under 480 gives 0.
         */
        private int calcularDiasPrevistos(int horasPrevistas) {
            double doubleDias = horasPrevistas / 480.0;
            int diasPrevistos = (int) doubleDias;

            // Um numero exato de dias (480 minutos cada) conta um dia a menos,
            // pois o dia de inicio ja faz parte da duracao da tarefa.
            if (diasPrevistos > 0 && ((doubleDias - diasPrevistos) == 0.0)) {
                diasPrevistos--;
            }
            return diasPrevistos;
        }

        public Element buildXML() throws Exception {
            Element timelineElem = new Element("timeline");
            timelineElem.setAttribute("firstDate", formatDate(dataInicio));
            timelineElem.setAttribute("viewPortSize", "10");

            for (Iterator<GanttLane> i = lanes.values().iterator(); i.hasNext();) {
                timelineElem.addContent(i.next().buildXML());
            }
            return timelineElem;
        }
    }

    private static class GanttLane {
        private Collection<GanttTask> tasks;
        private String description;
        private Map<String, String> properties;

        public GanttLane(String description) {
            this.description = description;
            tasks = new ArrayList<GanttTask>();
        }

        public void addTask(GanttTask t) {
            tasks.add(t);
        }

        /**
         * The map is created on first use. buildXML emits a properties element only when at least
         * one property was added.
         */
        public void addProperty(String key, String value) {
            if (properties == null) {
                properties = new HashMap<String, String>();
            }
            properties.put(key, value);
        }

        public Element buildXML() throws Exception {
            Element laneElem = new Element("lane");
            laneElem.setAttribute("description", description);
            for (Iterator<GanttTask> i = tasks.iterator(); i.hasNext();) {
                laneElem.addContent(i.next().buildXML());
            }
            if (properties != null) {
                Element propsElement = new Element("properties");
                for (Iterator<String> i = properties.keySet().iterator(); i.hasNext();) {
                    String key = i.next();
                    Element propElem = new Element(key);
                    propElem.addContent(new CDATA(properties.get(key)));
                    propsElement.addContent(propElem);
                }
                laneElem.addContent(propsElement);
            }
            return laneElem;
        }
    }

    private static class GanttTask {
        private GanttTimeLine timeline;
        private BigDecimal projeto;
        private Integer duracaoPrevista;
        private Date inicio;
        private Date fim;
        private String descricao;
        private String textoToolTip;
        private boolean done;
        private Map<String, String> properties;

        public GanttTask(GanttTimeLine timeline, BigDecimal projeto, String descricao, Integer duracao) {
            this.timeline = timeline;
            this.projeto = projeto;
            this.descricao = descricao;
            this.duracaoPrevista = duracao;
        }

        public void addProperty(String key, String value) {
            if (properties == null) {
                properties = new HashMap<String, String>();
            }
            properties.put(key, value);
        }

        public Element buildXML() throws Exception {
            Element taskElement = new Element("task");
            Date dtIni = inicio;
            Date dtFim = fim;

            // A missing start is derived from the end when one exists. For example, an end of
            // 10/03/2020 with duracao 2 gives a start of 08/03/2020. Otherwise it falls back to
            // the project's earliest start, or to the timeline start, as they stand when the XML
            // is built.
            if (dtIni == null) {
                if (dtFim == null) {
                    dtIni = timeline.inicioProjeto(projeto);
                } else {
                    dtIni = new Date(TimeUtils.add(dtFim.getTime(), -1 * duracaoPrevista.intValue(), Calendar.DATE));
                }
            }

            // A missing end is the start plus the planned days, so a task with neither date spans
            // from the project start.
            if (dtFim == null) {
                dtFim = new Date(TimeUtils.add(dtIni.getTime(), duracaoPrevista.intValue(), Calendar.DATE));
            }

            taskElement.setAttribute("start", timeline.formatDate(dtIni));
            taskElement.setAttribute("end", timeline.formatDate(dtFim));
            taskElement.setAttribute("duracao", String.valueOf(duracaoPrevista));
            taskElement.setAttribute("allDay", "true");
            taskElement.setAttribute("done", String.valueOf(done));

            properties.put("DURACAO", duracaoPrevista.toString());

            XMLUtils.addContentElement(taskElement, "description", descricao);
            XMLUtils.addContentElement(taskElement, "color", "0x" + timeline.getCorProjeto(projeto));
            taskElement.addContent(new Element("tooltiptext").addContent(new CDATA(textoToolTip)));

            if (properties != null) {
                Element propsElement = new Element("properties");
                for (Iterator<String> i = properties.keySet().iterator(); i.hasNext();) {
                    String key = i.next();
                    Element propElem = new Element(key);
                    propElem.addContent(new CDATA(properties.get(key)));
                    propsElement.addContent(propElem);
                }
                taskElement.addContent(propsElement);
            }

            return taskElement;
        }
    }

    private static class ProjetoInfo {
        private String cor;
        private Date inicio;
    }

    private class ServExecParam {
        BigDecimal nuFAP;
        BigDecimal codProd;
        String tipoLancamento;
        Collection<BigDecimal> nunsEtapas;
        Collection<BigDecimal> codsExecs;
        DynamicVO etapaVO;
        boolean somenteAptos;
    }

    private class ServicoPorExecutante {
        boolean apto;
        BigDecimal codExec;
        String nomeExec;

        BigDecimal codServ;
        String nomeServ;

        /**
         * Identity is the executor and service codes only. apto and the names are ignored, so
         * hashed collections treat entries with the same pair as duplicates. BigDecimal equality
         * also compares scale, so 1 and 1.00 differ.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((codExec == null) ? 0 : codExec.hashCode());
            result = prime * result + ((codServ == null) ? 0 : codServ.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            ServicoPorExecutante other = (ServicoPorExecutante) obj;
            if (codExec == null) {
                if (other.codExec != null) {
                    return false;
                }
            } else if (!codExec.equals(other.codExec)) {
                return false;
            }
            if (codServ == null) {
                if (other.codServ != null) {
                    return false;
                }
            } else if (!codServ.equals(other.codServ)) {
                return false;
            }
            return true;
        }
    }

}
