/*
 * Builds the field metadata a client app uses to lay out OrdemServico and ItemOrdemServico forms.
 * getFieldMetadata starts from a fixed list of default fields per entity and fills them from the
 * data dictionary. It then overlays the rows of a packaged layout query keyed by table name,
 * adding layout-only fields with their dictionary options. Both public methods open a Jape session
 * and a JDBC session and close them in finally. The static lists and label map are filled once at
 * class load and only read afterwards.
 */
package br.com.meldaria.mgeserv.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.SessionBean;

public class OrdemServicoAppFacadeBean extends BaseSPBean implements SessionBean {

	/**
	 * These two names are the only entities getFieldMetadata accepts; each is paired there with
	 * its table name for the layout query.
	 */
	private static final String ORDEM_SERVICO_ENTITY = "OrdemServico";
	private static final String ITEM_ORDEM_SERVICO_ENTITY = "ItemOrdemServico";

	/**
	 * Default fields for the header entity; they are the first entries placed in the result map,
	 * each visible and shown at launch.
	 */
	private static final Collection<String> defaultFieldsCab = new ArrayList<String>();
	private static final Collection<String> defaultFieldsIte = new ArrayList<String>();
	/**
	 * Labels that replace the dictionary description in buildFieldMetadataApp, so CODSIT is
	 * labelled "Status" whatever the dictionary says.
	 */
	private static final Map<String, String> defaultDescriptionFields = new HashMap<String, String>();

	static {
		defaultFieldsCab.add("NUMOS");
		defaultFieldsCab.add("DESCRICAO");

		defaultFieldsIte.add("NUMOS");
		defaultFieldsIte.add("NUMITEM");
		defaultFieldsIte.add("PRIORIDADE");
		defaultFieldsIte.add("SOLUCAO");
		defaultFieldsIte.add("DHENTRADA");
		defaultFieldsIte.add("DHPREVISTA");
		defaultFieldsIte.add("CODUSU");
		defaultFieldsIte.add("INICEXEC");
		defaultFieldsIte.add("HRINICIAL");
		defaultFieldsIte.add("HRFINAL");
		defaultFieldsIte.add("CODPROD");
		defaultFieldsIte.add("CODSERV");
		defaultFieldsIte.add("CODSIT");
		defaultFieldsIte.add("CLASSIFICACAO");
		defaultFieldsIte.add("CODOCOROS");
		defaultFieldsIte.add("INTERVALO");
		defaultFieldsIte.add("DHPAUSEAPP");
		// The only dotted name here, which getFieldMetadata adds hidden and without a dictionary
		// lookup.
		defaultFieldsIte.add("Executante.NOMEUSU");

		defaultDescriptionFields.put("CODPROD", "Produto");
		defaultDescriptionFields.put("CODSERV", "Servi\u00e7o");
		defaultDescriptionFields.put("CODSIT", "Status");
		defaultDescriptionFields.put("CODUSU", "Executante");
		defaultDescriptionFields.put("DHENTRADA", "Enviada");
		defaultDescriptionFields.put("NUMITEM", "Tarefa");
	}

	/**
	 * Obtem as informações dos metadados dos campos
	 * 
	 * @param entity
	 *            Nome da entidade
	 * @return Informações dos metadados dos campos
	 * @throws MGEModelException
	 */
	public Map<String, FieldMetadata> getFieldsMetadataByName(String entity) throws MGEModelException {
		// The null return after the catch is reached only if throwMe returns instead of throwing.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getCoreFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			return DataDictionaryUtils.getFieldsMetadataByName(entity);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
		return null;
	}

	public Map<String, FieldMetadataApp> getFieldMetadata(String entity) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		Map<String, FieldMetadataApp> metadata = new HashMap<String, FieldMetadataApp>();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getCoreFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			String nomeTab = null;
			Collection<String> defaultFields = null;

			// Any other entity name raises IllegalArgumentException, which the catch passes on to
			// throwMe.
			if (ORDEM_SERVICO_ENTITY.equals(entity)) {
				nomeTab = "TCSOSE";
				defaultFields = defaultFieldsCab;
			} else if (ITEM_ORDEM_SERVICO_ENTITY.equals(entity)) {
				nomeTab = "TCSITE";
				defaultFields = defaultFieldsIte;
			} else {
				throw new IllegalArgumentException("Entidade n\u00e3o suportada.");
			}

			Map<String, FieldMetadata> fieldsByName = DataDictionaryUtils.getFieldsMetadataByName(entity);

			// Only non-dotted defaults take an order: for the item entity NUMOS gets 0 and
			// DHPAUSEAPP gets 16, while Executante.NOMEUSU keeps the int default of 0.
			int index = 0;
			for (String fieldName : defaultFields) {
				if (fieldName.indexOf(".") != -1) {
					FieldMetadataApp fieldSync = new FieldMetadataApp();
					fieldSync.name = fieldName;
					fieldSync.visivel = false;
					fieldSync.showAtLauncher = false;
					metadata.put(fieldSync.name, fieldSync);
				} else {
					// buildFieldMetadataApp dereferences the field, so each non-dotted default
					// name must be present in the dictionary map.
					FieldMetadata field = fieldsByName.get(fieldName);
					FieldMetadataApp fieldSync = buildFieldMetadataApp(field);
					fieldSync.visivel = true;
					fieldSync.showAtLauncher = true;
					fieldSync.order = index++;
					metadata.put(fieldSync.name, fieldSync);
				}
			}

			NativeSql queLayoutApp = new NativeSql(jdbc);
			queLayoutApp.setReuseStatements(true);
			queLayoutApp.loadSql(getClass(), "OrdemServicoAppFacadeBean_queLayoutApp.sql");
			queLayoutApp.setNamedParameter("NOMETAB", nomeTab);
			ResultSet rsQueLayoutApp = queLayoutApp.executeQuery();

			while (rsQueLayoutApp.next()) {
				// Uppercasing makes the name match map keys such as NUMOS regardless of the case
				// stored in the layout table.
				String fieldName = rsQueLayoutApp.getString("NOMECAMPO").toUpperCase();

				// A field already in the map, whether a default or added by an earlier layout row,
				// is reused, so the layout values below overwrite it. A new name must exist in the
				// dictionary or the whole call fails.
				FieldMetadataApp fieldSync = metadata.get(fieldName);
				if (fieldSync == null) {
					FieldMetadata field = fieldsByName.get(fieldName);
					if (field == null)
						throw new IllegalArgumentException("Campo " + fieldName + " da entidade " + entity
								+ " definido no layout do aplicativo n\u00e3o existe.");
					fieldSync = buildFieldMetadataApp(field);

					// Options are copied only for fields first added from the layout, not for the
					// default fields, which take no options.
					if (field.getOptions() != null && field.getOptions().size() > 0) {
						Collection<OptionsDataApp> options = new ArrayList<OptionsDataApp>();
						for (FieldOption option : field.getOptions()) {
							OptionsDataApp opt = new OptionsDataApp();
							opt.codigo = option.getValue();
							opt.descricao = option.getDescription();

							if (option.isDefault()) {
								fieldSync.defaultValue = option.getValue();
							}

							options.add(opt);
						}
						fieldSync.options = options;
					}

					metadata.put(fieldSync.name, fieldSync);
				}

				// An empty or null DESCRCAMPO keeps the label from defaultDescriptionFields or the
				// dictionary.
				String descrcampo = StringUtils.getEmptyAsNull(rsQueLayoutApp.getString("DESCRCAMPO"));
				if (descrcampo != null) {
					fieldSync.description = descrcampo;
				}

				// These assignments apply on every layout row, so they replace the visible and
				// launcher flags set for default fields.
				fieldSync.defaultValue = rsQueLayoutApp.getString("VLRDEFAULT");
				fieldSync.useLastValue = "S".equals(rsQueLayoutApp.getString("USAULTIMOVLR"));
				fieldSync.showAtLauncher = "S".equals(rsQueLayoutApp.getString("APRESLANC"));
				fieldSync.visivel = "S".equals(rsQueLayoutApp.getString("VISIVEL"));
				fieldSync.order = rsQueLayoutApp.getInt("ORDEM");
				fieldSync.foreignEntity = rsQueLayoutApp.getString("ENTIDADEESTRANG");
				// A null READONLY keeps the value taken from the dictionary; "S" gives true and
				// any other value false.
				if (rsQueLayoutApp.getString("READONLY") == null) {
					continue;
				} else {
					fieldSync.readOnly = "S".equals(rsQueLayoutApp.getString("READONLY"));
				}
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
		return metadata;
	}

	/**
	 * Copies type, flags and visibility from the dictionary entry; for CODUSU the label becomes
	 * "Executante" instead of the dictionary description.
	 */
	private FieldMetadataApp buildFieldMetadataApp(FieldMetadata field) {
		FieldMetadataApp fieldSync = new FieldMetadataApp();
		fieldSync.name = field.getName();
		fieldSync.readOnly = field.isReadOnly();
		fieldSync.type = field.getUserType();
		fieldSync.checkBox = field.isCheckBox();
		fieldSync.textArea = field.isTextArea();
		fieldSync.visivel = field.isVisible();

		String description = defaultDescriptionFields.get(field.getName());
		fieldSync.description = (description != null ? description : field.getDescription());
		return fieldSync;
	}

	/**
	 * Holder returned to callers. Its package-private fields are written directly by the facade
	 * and read through getters, while foreignEntity is private with its own setter.
	 */
	public static class FieldMetadataApp {
		String type;
		String name;
		String description;
		String defaultValue;
		int order;
		boolean readOnly;
		boolean useLastValue;
		boolean showAtLauncher;
		boolean checkBox;
		boolean textArea;
		boolean visivel;
		Collection<OptionsDataApp> options;
		private String foreignEntity;

		public String getType() {
			return type;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		public String getDefaultValue() {
			return defaultValue;
		}

		public int getOrder() {
			return order;
		}

		public boolean isReadOnly() {
			return readOnly;
		}

		public boolean isUseLastValue() {
			return useLastValue;
		}

		public boolean isShowAtLauncher() {
			return showAtLauncher;
		}

		public boolean isCheckBox() {
			return checkBox;
		}

		public boolean isTextArea() {
			return textArea;
		}

		public boolean isVisivel() {
			return visivel;
		}

		public void setOptions(Collection<OptionsDataApp> options) {
			this.options = options;
		}

		public Collection<OptionsDataApp> getOptions() {
			return options;
		}

		public void setForeignEntity(String foreignEntity) {
			this.foreignEntity = foreignEntity;
		}

		public String getForeignEntity() {
			return foreignEntity;
		}
	}

	/**
	 * One selectable value of a field: codigo holds the option value and descricao its text. Being
	 * a non-static inner class, each instance is tied to an enclosing bean instance.
	 */
	public class OptionsDataApp {
		Object codigo;
		String descricao;
	}
}
