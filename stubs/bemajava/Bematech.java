// Stand-in for bemajava.Bematech, the driver of a fiscal printer (a device; served by no registry):
// the machine has no printer attached, so every call answers that the printer does not communicate
// and leaves the holders as they were.
package bemajava;

/**
 * Unlike the real driver, whose calls reach the printer, no method here reads its arguments or
 * writes a holder.
 */
public class Bematech {

	/** The driver's answer when no printer communicates. */
	public static final int NO_COMMUNICATION = 0;

	public static int Acrescimos(BemaString acrescimos) {
		return NO_COMMUNICATION;
	}

	public static int CGC_IE(BemaString cgc, BemaString ie) {
		return NO_COMMUNICATION;
	}

	public static int CNPJMFD(BemaString cnpj) {
		return NO_COMMUNICATION;
	}

	public static int Cancelamentos(BemaString cancelamentos) {
		return NO_COMMUNICATION;
	}

	public static int ClicheProprietario(BemaString cliche) {
		return NO_COMMUNICATION;
	}

	public static int ComprovantesNaoFiscaisNaoEmitidosMFD(BemaString comp) {
		return NO_COMMUNICATION;
	}

	public static int ContadorBilhetePassagem(BemaString num) {
		return NO_COMMUNICATION;
	}

	public static int ContadorComprovantesCreditoMFD(BemaString numFCCC) {
		return NO_COMMUNICATION;
	}

	public static int ContadorCupomFiscalMFD(BemaString cont) {
		return NO_COMMUNICATION;
	}

	public static int ContadorFitaDetalheMFD(BemaString numDFE) {
		return NO_COMMUNICATION;
	}

	public static int ContadorOperacoesNaoFiscaisCanceladasMFD(BemaString cont) {
		return NO_COMMUNICATION;
	}

	public static int ContadorRelatoriosGerenciaisMFD(BemaString cont) {
		return NO_COMMUNICATION;
	}

	public static int ContadoresTotalizadoresNaoFiscais(BemaString contTot) {
		return NO_COMMUNICATION;
	}

	public static int ContadoresTotalizadoresNaoFiscaisMFD(BemaString contTot) {
		return NO_COMMUNICATION;
	}

	public static int DadosUltimaReducao(BemaString reducao) {
		return NO_COMMUNICATION;
	}

	public static int DadosUltimaReducaoMFD(BemaString vendasBrutas) {
		return NO_COMMUNICATION;
	}

	public static int DataHoraImpressora(BemaString dia, BemaString hora) {
		return NO_COMMUNICATION;
	}

	public static int DataHoraReducao(BemaString data, BemaString hora) {
		return NO_COMMUNICATION;
	}

	public static int DataHoraUltimoDocumentoMFD(BemaString dh) {
		return NO_COMMUNICATION;
	}

	public static int DataMovimento(BemaString dataMovimento) {
		return NO_COMMUNICATION;
	}

	public static int DataMovimentoUltimaReducaoMFD(BemaString data) {
		return NO_COMMUNICATION;
	}

	public static int Descontos(BemaString descontos) {
		return NO_COMMUNICATION;
	}

	public static int FlagsFiscais(BemaInteger flags) {
		return NO_COMMUNICATION;
	}

	public static int FlagsVinculacaoIss(BemaInteger flagIISS, BemaInteger flagVM) {
		return NO_COMMUNICATION;
	}

	public static int GrandeTotal(BemaString grandeTotal) {
		return NO_COMMUNICATION;
	}

	public static int GrandeTotalUltimaReducaoMFD(BemaString gt) {
		return NO_COMMUNICATION;
	}

	public static int InicioFimCOOsMFD(BemaString cooIni, BemaString cooFin) {
		return NO_COMMUNICATION;
	}

	public static int InicioFimGTsMFD(BemaString tipo, BemaString valor) {
		return NO_COMMUNICATION;
	}

	public static int InscricaoEstadualMFD(BemaString ie) {
		return NO_COMMUNICATION;
	}

	public static int InscricaoMunicipalMFD(BemaString im) {
		return NO_COMMUNICATION;
	}

	public static int LeituraChequeMFD(BemaString leituraCheque) {
		return NO_COMMUNICATION;
	}

	public static int MarcaModeloTipoImpressoraMFD(BemaString marca, BemaString modelo, BemaString tipo) {
		return NO_COMMUNICATION;
	}

	public static int MinutosEmitindoDocumentosFiscaisMFD(BemaString miedfmfd) {
		return NO_COMMUNICATION;
	}

	public static int MinutosImprimindo(BemaString minImp) {
		return NO_COMMUNICATION;
	}

	public static int MinutosLigada(BemaString minLigada) {
		return NO_COMMUNICATION;
	}

	public static int ModeloImpressora(BemaString modelo) {
		return NO_COMMUNICATION;
	}

	public static int MonitoramentoPapel(BemaInteger status) {
		return NO_COMMUNICATION;
	}

	public static int NumeroCaixa(BemaString numCaixa) {
		return NO_COMMUNICATION;
	}

	public static int NumeroCupom(BemaString numCupom) {
		return NO_COMMUNICATION;
	}

	public static int NumeroCuponsCancelados(BemaString numCan) {
		return NO_COMMUNICATION;
	}

	public static int NumeroIntervencoes(BemaString num) {
		return NO_COMMUNICATION;
	}

	public static int NumeroLoja(BemaString nro) {
		return NO_COMMUNICATION;
	}

	public static int NumeroOperacoesNaoFiscais(BemaString numOp) {
		return NO_COMMUNICATION;
	}

	public static int NumeroReducoes(BemaString num) {
		return NO_COMMUNICATION;
	}

	public static int NumeroSerieCriptografado(BemaString numSerie) {
		return NO_COMMUNICATION;
	}

	public static int NumeroSerieDescriptografado(String nroSerieDescriptografado, BemaString nroSerie) {
		return NO_COMMUNICATION;
	}

	public static int NumeroSerieMFD(BemaString nroSerie) {
		return NO_COMMUNICATION;
	}

	public static int NumeroSerieMemoriaMFD(BemaString numSerie) {
		return NO_COMMUNICATION;
	}

	public static int NumeroSubstituicoesProprietario(BemaString numSub) {
		return NO_COMMUNICATION;
	}

	public static int PercentualLivreMFD(BemaString descontos) {
		return NO_COMMUNICATION;
	}

	public static int ReducoesRestantesMFD(BemaString qtdReducoes) {
		return NO_COMMUNICATION;
	}

	public static int RetornoAliquotas(BemaString indice) {
		return NO_COMMUNICATION;
	}

	public static int RetornoImpressora(BemaInteger status, BemaInteger st1, BemaInteger st2) {
		return NO_COMMUNICATION;
	}

	public static int RetornoImpressoraMFD(BemaInteger ret, BemaInteger st1, BemaInteger st2, BemaInteger st3) {
		return NO_COMMUNICATION;
	}

	public static int SimboloMoeda(BemaString simboloMoeda) {
		return NO_COMMUNICATION;
	}

	public static int StatusEstendidoMFD(BemaInteger status) {
		return NO_COMMUNICATION;
	}

	public static int SubTotal(BemaString st) {
		return NO_COMMUNICATION;
	}

	public static int SubTotalComprovanteNaoFiscalMFD(BemaString st) {
		return NO_COMMUNICATION;
	}

	public static int TamanhoTotalMFD(BemaString tam) {
		return NO_COMMUNICATION;
	}

	public static int TempoOperacionalMFD(BemaString hora) {
		return NO_COMMUNICATION;
	}

	public static int TempoRestanteComprovanteMFD(BemaString temp) {
		return NO_COMMUNICATION;
	}

	public static int TotalIcmsCupom(BemaString valorIcmsCupom) {
		return NO_COMMUNICATION;
	}

	public static int TotalLivreMFD(BemaString totalLivre) {
		return NO_COMMUNICATION;
	}

	public static int UFProprietarioMFD(BemaString uf) {
		return NO_COMMUNICATION;
	}

	public static int UltimoItemVendido(BemaString nomeItem) {
		return NO_COMMUNICATION;
	}

	public static int ValorFormaPagamento(String formaPagamento, BemaString valor) {
		return NO_COMMUNICATION;
	}

	public static int ValorFormaPagamentoMFD(String formaPagamento, BemaString valor) {
		return NO_COMMUNICATION;
	}

	public static int ValorPagoUltimoCupom(BemaString valor) {
		return NO_COMMUNICATION;
	}

	public static int ValorTotalizadorNaoFiscal(String indice, BemaString valor) {
		return NO_COMMUNICATION;
	}

	public static int ValorTotalizadorNaoFiscalMFD(String indice, BemaString valor) {
		return NO_COMMUNICATION;
	}

	public static int VendaBruta(BemaString venda) {
		return NO_COMMUNICATION;
	}

	public static int VerificaAliquotasISS(BemaString aliquotaISSQN) {
		return NO_COMMUNICATION;
	}

	public static int VerificaCancelamentoCupom2HorasMFD(BemaString gt) {
		return NO_COMMUNICATION;
	}

	public static int VerificaDepartamentos(BemaString departamentos) {
		return NO_COMMUNICATION;
	}

	public static int VerificaEpromConectada(BemaString status) {
		return NO_COMMUNICATION;
	}

	public static int VerificaEstadoImpressora(BemaInteger ack, BemaInteger st1, BemaInteger st2) {
		return NO_COMMUNICATION;
	}

	public static int VerificaEstadoImpressoraMFD(BemaInteger ret, BemaInteger st1, BemaInteger st2, BemaInteger st3) {
		return NO_COMMUNICATION;
	}

	public static int VerificaFlagCorteMFD(BemaInteger flag) {
		return NO_COMMUNICATION;
	}

	public static int VerificaFormasPagamento(BemaString formasPagamento) {
		return NO_COMMUNICATION;
	}

	public static int VerificaFormasPagamentoMFD(BemaString formasPagamento) {
		return NO_COMMUNICATION;
	}

	public static int VerificaIndiceAliquotasIss(BemaString indice) {
		return NO_COMMUNICATION;
	}

	public static int VerificaModoOperacao(BemaString modo) {
		return NO_COMMUNICATION;
	}

	public static int VerificaRecebimentoNaoFiscal(BemaString recNFis) {
		return NO_COMMUNICATION;
	}

	public static int VerificaRecebimentoNaoFiscalMFD(BemaString recNFis) {
		return NO_COMMUNICATION;
	}

	public static int VerificaReducaoZAutomatica(BemaInteger status) {
		return NO_COMMUNICATION;
	}

	public static int VerificaRelatorioGerencialMFD(BemaString texto) {
		return NO_COMMUNICATION;
	}

	public static int VerificaSensorPoucoPapelMFD(BemaString sensor) {
		return NO_COMMUNICATION;
	}

	public static int VerificaStatusCheque(BemaInteger status) {
		return NO_COMMUNICATION;
	}

	public static int VerificaTipoImpressora(BemaInteger tipo) {
		return NO_COMMUNICATION;
	}

	public static int VerificaTotalizadoresNaoFiscais(BemaString totalizadores) {
		return NO_COMMUNICATION;
	}

	public static int VerificaTotalizadoresNaoFiscaisMFD(BemaString totalizadores) {
		return NO_COMMUNICATION;
	}

	public static int VerificaTotalizadoresParciais(BemaString totais) {
		return NO_COMMUNICATION;
	}

	public static int VerificaTotalizadoresParciaisMFD(BemaString especie) {
		return NO_COMMUNICATION;
	}

	public static int VerificaTruncamento(BemaString trunca) {
		return NO_COMMUNICATION;
	}

	public static int VersaoFirmware(BemaString versao) {
		return NO_COMMUNICATION;
	}

	public static int VersaoFirmwareMFD(BemaString versao) {
		return NO_COMMUNICATION;
	}
}
