/*
 * Plain holder for a pair of public timestamps, dhEntrada and termExec, and the no-argument
 * constructor leaves both null.
 */
package br.com.meldaria.mgeserv.model.sla;

import java.sql.Timestamp;

public class Suspensao
{
	public Timestamp dhEntrada;
	public Timestamp termExec;

	public Suspensao(Timestamp dhEntrada, Timestamp termExec)
	{
		super();
		this.dhEntrada = dhEntrada;
		this.termExec = termExec;
	}
	
	public Suspensao()
	{}
	
	
}
