/*
 * Exposes a fiscal printer to page scripts through two paths. Most command methods invoke a method
 * on the COM object in ocxBematech through JACOB's Dispatch and return its integer result. Query
 * methods call a static bemajava.Bematech function inside AccessController.doPrivileged and return
 * what it wrote into BemaString or BemaInteger out-parameters, joining several values with
 * listToJs. init must run first: it resolves systemDir and driverDir, lets installLib extract
 * files from a jar (downloaded from the code base when absent) and run registration commands, then
 * calls ComThread.InitSTA and creates the COM object. The executeCommand overloads pass command
 * and arguments into privileged code through the static fields cmd and params.
 */
package wfr.sys.HTMLInterface;

import bemajava.BemaInteger;
import bemajava.BemaString;
import bemajava.Bematech;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.applet.Applet;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import unnamed.a;

/**
 * Each public method is a separate entry point for script, with no lock or queue in this class.
 * The state the methods share is ocxBematech, the two directory strings, extracted, and the static
 * cmd and params.
 */
public class HTMLBematechPrinterApplet extends Applet {

    // ####################### CONSTANTS #######################	

    private final static long serialVersionUID = 1L;
    private static final String COMPONENT_NAME_FI = "";
    private static final String COMPONENT_NAME_CHEQUE = "";
    private static final String COMPONENT_NAME_NO_FI = "";
    /**
     * Command name handed from executeCommand and executeCommand2 to their privileged action.
     * Being static, it is one slot for every instance of the class; it is written right before
     * doPrivileged and read back at the start of run.
     */
    private static String cmd;
    /**
     * Argument array for the same hand-off. valorTotalizadorNaoFiscal, valorFormaPagamento,
     * valorFormaPagamentoMFD, valorTotalizadorNaoFiscalMFD and numeroSerieDescriptografado also
     * overwrite it with a one-element array to carry their single input into run.
     */
    private static Object[] params;

    // ####################### ATTRIBUTES #######################

    protected ActiveXComponent ocxBematech = null;

    /**
     * Both are filled in init: systemDir from winSystemDir, and driverDir as systemDir plus a
     * fixed suffix. extract uses them as destination folders, and regsvr builds its command lines
     * from systemDir.
     */
    protected String driverDir = "", systemDir = "";

    /**
     * Set once installLib finishes without an exception, whether or not anything was installed.
     * After that, non-forced installLib calls on this instance skip the file-existence check
     * entirely.
     */
    private boolean extracted = false;

    // ####################### METHODS ##############################

    public String verificaTotalizadoresParciaisMFD() {
        // doPrivileged makes the permission check stop at this frame, so the native call runs with
        // the applet's own permissions and does not also need them from the calling page script.
        // The function fills the BemaString passed in, and its buffer is returned as is.
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                // A fresh out-parameter is made per call, so no text from an earlier call can
                // remain in it.
                BemaString b_outEspecie = new BemaString();
                Bematech.VerificaTotalizadoresParciaisMFD(b_outEspecie);
                // The buffer text goes straight back to script and is not passed through
                // stringToJs, unlike the values of the multi-value getters.
                return b_outEspecie.getBuffer();
            }
        });
    }

    /**
     * Two out-values come back as one string: type first, value second. Each is escaped by
     * stringToJs and joined with listToJs's separator.
     */
    public String inicioFimGTsMFD() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outTipo = new BemaString();
                BemaString b_outValor = new BemaString();
                Bematech.InicioFimGTsMFD(b_outTipo, b_outValor);
                // Values are added in the order the caller will read them back; listToJs keeps
                // list order.
                List<Object> l_result = new ArrayList<Object>();
                l_result.add(b_outTipo.getBuffer());
                l_result.add(b_outValor.getBuffer());
                return listToJs(l_result);
            }
        });
    }

    /**
     * Three out-values are joined in the order brand, model, type. A caller splitting the result
     * must split on the separator that listToJs inserts between elements.
     */
    public String marcaModeloTipoImpressoraMFD() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outMarca = new BemaString();
                BemaString b_outModelo = new BemaString();
                BemaString b_outTipo = new BemaString();
                Bematech.MarcaModeloTipoImpressoraMFD(b_outMarca, b_outModelo, b_outTipo);
                List<Object> l_result = new ArrayList<Object>();
                l_result.add(b_outMarca.getBuffer());
                l_result.add(b_outModelo.getBuffer());
                l_result.add(b_outTipo.getBuffer());
                return listToJs(l_result);
            }
        });
    }

    /**
     * Returns the native text unparsed; any numeric meaning is left to the caller.
     */
    public String numeroCupom() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outNumCupom = new BemaString();
                Bematech.NumeroCupom(b_outNumCupom);
                return b_outNumCupom.getBuffer();
            }
        });
    }

    /**
     * Unlike the Bematech getters, this runs outside doPrivileged. It invokes the COM method named
     * by a.a on ocxBematech with the three strings as Variants, in parameter order, and turns the
     * returned Variant into an int with toInt.
     */
    public int estornoFormasPagamento(String str_FormaOrigem, String str_FormaDestino, String var_Valor) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str_FormaOrigem), new Variant(str_FormaDestino),
                             new Variant(var_Valor)).toInt();
    }

    /**
     * Same one-string pattern as verificaFormasPagamento, but calling the MFD native function.
     */
    public String verificaFormasPagamentoMFD() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outFormasPagamento = new BemaString();
                Bematech.VerificaFormasPagamentoMFD(b_outFormasPagamento);
                return b_outFormasPagamento.getBuffer();
            }
        });
    }

    /**
     * Single BemaString out-parameter; the buffer is returned untouched.
     */
    public String verificaFormasPagamento() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outFormasPagamento = new BemaString();
                Bematech.VerificaFormasPagamento(b_outFormasPagamento);
                return b_outFormasPagamento.getBuffer();
            }
        });
    }

    /**
     * The three strings go to the COM method in this order, and toInt converts whatever Variant
     * comes back into the int returned to script.
     */
    public int iniciaFechamentoCupom(String str_AcrescimoDesconto, String str_TipoAcrescimoDesconto, String str_Valor) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str_AcrescimoDesconto),
                             new Variant(str_TipoAcrescimoDesconto), new Variant(str_Valor)).toInt();
    }

    /**
     * Reads a single status string from the native library inside doPrivileged.
     */
    public String verificaEpromConectada() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outStatus = new BemaString();
                Bematech.VerificaEpromConectada(b_outStatus);
                return b_outStatus.getBuffer();
            }
        });
    }

    /**
     * Mixed argument types: the name becomes a string Variant and the quantity an integer Variant.
     */
    public int caracterGrafico(String str_Nome, int i_Quant) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str_Nome), new Variant(i_Quant)).toInt();
    }

    /**
     * One string argument through the single-argument Dispatch.call form.
     */
    public int ImprimeCodigoBarrasCODE39(String str_Valor) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str_Valor)).toInt();
    }

    /**
     * Date and time are passed as strings, with no formatting or validation in this class.
     */
    public int reducaoZ(String str_Data, String str_Hora) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str_Data), new Variant(str_Hora)).toInt();
    }

    public int abreBilhetePassagem(String str_NomePassageiro,
                                   String   str_RotaInicial,
                                   String  str_RotaFinal,
                                   String  str_Classe,
                                   String   str_Valor,
                                   String   str_Via,
                                   String   str_Data,
                                   String       str_Hora,
                                   String str_Poltrona,
                                   String str_DadosECF,
                                   String str_MsgPromocional,
                                   String str_Empresa) {
        // Twelve arguments are sent through callN, which takes them as an Object array. The array
        // order matches the parameter order, so adding or moving a parameter means editing the
        // array to match.
        return Dispatch.callN(ocxBematech, "", new Object[] {new Variant(str_NomePassageiro),
                              new Variant(str_RotaInicial), new Variant(str_RotaFinal), new Variant(str_Classe),
                              new Variant(str_Valor), new Variant(str_Via), new Variant(str_Data),
                              new Variant(str_Hora), new Variant(str_Poltrona), new Variant(str_DadosECF),
                              new Variant(str_MsgPromocional), new Variant(str_Empresa)}).toInt();
    }

    /**
     * No arguments; the COM result is returned as an int.
     */
    public int cancelaItemAnterior() {
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }

    /**
     * One text out-value read in privileged code.
     */
    public String valorPagoUltimoCupom() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outValor = new BemaString();
                Bematech.ValorPagoUltimoCupom(b_outValor);
                return b_outValor.getBuffer();
            }
        });
    }

    /**
     * One text out-value read in privileged code, returned without escaping.
     */
    public String simboloMoeda() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outSimboloMoeda = new BemaString();
                Bematech.SimboloMoeda(b_outSimboloMoeda);
                return b_outSimboloMoeda.getBuffer();
            }
        });
    }

    public int vendeItem(String str_Codigo,
                         String str_Descricao,
                         String str_Aliquota,
                         String str_TipoQuantidade,
                         String str_Quantidade,
                         int    i_CasasDecimais,
                         String str_ValorUnitario,
                         String str_TipoDesconto,
                         String str_ValorDesconto) {
        // The array order differs from the parameter order. i_CasasDecimais is sent last, after
        // str_ValorDesconto, while the eight strings keep their parameter order. Any change to the
        // signature or the array must keep the order the COM method expects.
        return Dispatch.callN(ocxBematech, a.a(""), new Object[] {new Variant(str_Codigo),
                              new Variant(str_Descricao), new Variant(str_Aliquota), new Variant(str_TipoQuantidade),
                              new Variant(str_Quantidade), new Variant(str_ValorUnitario), new Variant(str_TipoDesconto),
                              new Variant(str_ValorDesconto), new Variant(i_CasasDecimais)}).toInt();
    }

    public int acionaGuilhotina(boolean b_Modo) {
        // The boolean is sent as a boolean Variant.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(b_Modo)).toInt();
    }

    /**
     * One text out-value read inside doPrivileged.
     */
    public String verificaCancelamentoCupom2HorasMFD() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outGT = new BemaString();
                Bematech.VerificaCancelamentoCupom2HorasMFD(b_outGT);
                return b_outGT.getBuffer();
            }
        });
    }

    public int cancelaItemGenerico(String str_NumItem) {
        // The item number is passed as a string, not as an int.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str_NumItem)).toInt();
    }

    /**
     * Prepares native files. It ensures a folder exists and makes sure a local copy of the jar is
     * there, then copies named entries out of that jar into systemDir, driverDir and the folder
     * from windowsDir. extract catches its own errors and skips targets that already exist, so a
     * failing entry does not stop the rest, and a rerun fills in only what is missing. A download
     * failure propagates to installLib.
     */
    private void extractLib() throws Exception {
        // The folder path joins a system property with a fixed suffix. The boolean result of
        // mkdirs is ignored, so a folder that already exists is not an error.
        File dir = new File(System.getProperty(a.a("")) + a.a(""));
        dir.mkdirs();
        // f is the local jar path. Its absolute path and whether it exists are printed before the
        // download decision.
        File f = new File(System.getProperty(a.a("")) + a.a(""));
        System.out.print(f.getAbsolutePath());
        System.out.println(a.a("") + f.exists());

        // The download happens only when the jar is absent, so later loads reuse the copy on disk.
        if (!f.exists()) {
            // The jar's URL is resolved relative to getCodeBase, the location the applet was
            // loaded from.
            URL url = new URL(this.getCodeBase(), a.a(""));
            download(url.toString(), f.getPath());
        }

        // Most entries go to systemDir; the next one goes to driverDir, and one near the end goes
        // to windowsDir(). Each call is an independent file copy. regsvr runs only after every
        // extract call here has returned.
        extract(f, a.a(""), systemDir);
        extract(f, a.a(""), driverDir);

        extract(f, a.a(""), systemDir);

        extract(f, a.a(""), systemDir);

        extract(f, a.a(""), systemDir);

        extract(f, a.a(""), systemDir);

        extract(f, a.a(""), systemDir);

        extract(f, a.a(""), systemDir);

        extract(f, a.a(""), systemDir);

        extract(f, a.a(""), systemDir);

        extract(f, a.a(""), systemDir);
        
        extract(f, a.a(""), systemDir);
        
        extract(f,a.a(""),systemDir);           
        
        extract(f, a.a(""), systemDir);

        extract(f, a.a(""), systemDir);

        // windowsDir reads an environment variable. If that variable is unset, the parent is null
        // and File resolves the entry name against the current directory.
        extract(f, a.a(""), windowsDir());

        extract(f, a.a(""), systemDir);
    }

    public void formataTX(String p_string, int p_int01, boolean p_boolean01, boolean p_boolean02, boolean p_boolean03,
                          boolean p_boolean04) {
        // Void wrapper: the COM result is discarded, so script cannot see whether the call
        // succeeded.
        Dispatch.call(ocxBematech, a.a(""), new Variant(p_string), new Variant(p_int01), new Variant(p_boolean01), new Variant(p_boolean02),
                             new Variant(p_boolean03), new Variant(p_boolean04));
    }

    /**
     * Self-test that sends three fixed commands through the 1-, 9- and 6-argument executeCommand
     * overloads and prints each int result. It returns true whatever those results are.
     */
    public boolean autoTestVenda() {
        // The one-argument overload wraps its value in a one-element array for executeCommand2.
        System.out.println(executeCommand(a.a(""), a.a("")));
        System.out.println(executeCommand(a.a(""), a.a(""), a.a(""), a.a(""), a.a(""),
                                       a.a(""), a.a(""), a.a(""), a.a(""), a.a("")));
        System.out.println(executeCommand(a.a(""), a.a(""), a.a(""), a.a(""), a.a(""),
                                       a.a(""), a.a("")));
        return true;
    }

    public int autenticacao() {
        // No-argument COM call; its result is returned as an int.
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }

    /**
     * One text out-value from the native library.
     */
    public String acrescimos() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outAcrescimos = new BemaString();
                Bematech.Acrescimos(b_outAcrescimos);
                return b_outAcrescimos.getBuffer();
            }
        });
    }

    /**
     * Empty constructor: the applet container calls init afterwards, and all setup happens there.
     */
    public HTMLBematechPrinterApplet() {

    }

    public int fechamentoDoDia() {
        // No-argument COM call returning the method's int result.
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }

    /**
     * Three integer out-values are returned as decimal text joined in the order status, ST1, ST2.
     * getNumber results are boxed into the list, and listToJs calls toString on each.
     */
    public String retornoImpressora() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaInteger b_outStatus = new BemaInteger();
                BemaInteger b_outST1 = new BemaInteger();
                BemaInteger b_outST2 = new BemaInteger();
                Bematech.RetornoImpressora(b_outStatus, b_outST1, b_outST2);
                List<Object> l_result = new ArrayList<Object>();
                l_result.add(b_outStatus.getNumber());
                l_result.add(b_outST1.getNumber());
                l_result.add(b_outST2.getNumber());
                return listToJs(l_result);
            }
        });
    }

    public int iniciaModoTEF() {
        // No-argument COM call; the int result comes from toInt.
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }

    /**
     * Copies one jar entry to toDir/fileName unless that file already exists, so existing files
     * are never overwritten, even when installLib forces a reinstall. Every exception is caught
     * and printed, so the caller does not learn that an entry failed.
     */
    private void extract(File jarFile, String fileName, String toDir) throws Exception {
        try {
            File f1 = new File(toDir, fileName);
            // Prints the target path, then whether the source jar exists.
            System.out.print(f1.getAbsolutePath());
            System.out.println(a.a("") + jarFile.exists());
            // The target's existence alone decides whether to copy; its size and contents are not
            // compared with the jar entry.
            if (!f1.exists()) {
                JarFile jar = new JarFile(jarFile);

                ZipEntry entry = jar.getEntry(fileName);
                InputStream in = new BufferedInputStream(jar.getInputStream(entry));
                OutputStream out = new BufferedOutputStream(new FileOutputStream(f1));

                // Copies in 2048-byte chunks. read returns -1 at end of stream, which the <= 0
                // test treats as done.
                byte[] buffer = new byte[2048];
                while (true) {
                    int nBytes = in.read(buffer);
                    if (nBytes <= 0) break;
                    out.write(buffer, 0, nBytes);
                }
                // Output is flushed and closed before the input stream is closed.
                out.flush();
                out.close();
                in.close();
            }
        } catch (Exception e) {
            // Only the stack trace reaches the console; the method then returns normally.
            e.printStackTrace();
        }
    }

    public int leituraXSerial() {
        // No-argument COM call.
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }

    public int incluiCidadeFavorecido(String p_string, String p_int) {
        // Both values are sent as string Variants.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(p_string), new Variant(p_int)).toInt();
    }

    /**
     * Integer out-value: run returns an Integer, which the method's int return type unboxes.
     */
    public int verificaStatusCheque() {
        return AccessController.doPrivileged(new PrivilegedAction<Integer>() {
            @Override
            public Integer run() {
                BemaInteger b_outStatus = new BemaInteger();
                Bematech.VerificaStatusCheque(b_outStatus);
                return b_outStatus.getNumber();
            }
        });
    }

    public int resetaImpressora() {
        // No-argument COM call.
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }

    public int le_Status_Gaveta() {
        // No-argument COM call returning an int.
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }

    /**
     * Generic COM call used by every fixed-arity executeCommand overload. It always uses callN
     * with the array as given, whatever its length. After any exception it prints the message and
     * returns -1. The action reads cmd and params back from the static fields because the
     * anonymous class takes its inputs from there.
     */
    public int executeCommand2(String p_cmd, Object[] p_params) {
        cmd = p_cmd;
        params = p_params;

        return AccessController.doPrivileged(new PrivilegedAction<Integer>() {
            @Override
            public Integer run() {
                // Local copies are taken from the static fields once, and run reads only these
                // copies afterwards.
                String cmd = HTMLBematechPrinterApplet.cmd;
                Object[] params = HTMLBematechPrinterApplet.params;

                try {
                    // The array elements reach callN as plain Objects and are not wrapped in
                    // Variant, unlike the up-to-eight-argument branches of executeCommand(String,
                    // Object[]).
                    return Dispatch.callN(ocxBematech, cmd, params).toInt();
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
                // Reached only after an exception; a normal call returns the COM result converted
                // by toInt.
                return -1;
            }
        });
    }

    /**
     * Installs native files when forced, or when this instance has not installed yet and a file
     * under driverDir is missing. Example: on the first init, if that file exists, nothing is
     * extracted and extracted becomes true. If COM creation then fails, init calls
     * installLib(true), which reruns extractLib and regsvr, while extract still skips files
     * already on disk.
     */
    private void installLib(boolean force) {

        try {
            // force bypasses both the extracted flag and the file check.
            if (force || //force installation
                (!extracted && !exists(driverDir + a.a("")))) { //installation is needed


                // Extraction runs before registration. An exception from extractLib skips regsvr
                // and leaves extracted unchanged.
                extractLib();

                regsvr();

            }

            // Reached whether or not the install branch ran, so a later non-forced call on this
            // instance does nothing.
            extracted = true;

        } catch (Exception e) {
            // Failures are printed with a prefix and swallowed, so init continues to COM
            // initialisation even when installation failed.
            System.out.println(a.a("") + e.getMessage());
        }

    }

    /**
     * One text out-value read with the applet's permissions.
     */
    public String verificaModoOperacao() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outModo = new BemaString();
                Bematech.VerificaModoOperacao(b_outModo);
                return b_outModo.getBuffer();
            }
        });
    }

    /**
     * Text out-value from the MFD native function.
     */
    public String verificaTotalizadoresNaoFiscaisMFD() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outTotalizadores = new BemaString();
                Bematech.VerificaTotalizadoresNaoFiscaisMFD(b_outTotalizadores);
                return b_outTotalizadores.getBuffer();
            }
        });
    }

    public int Status_Porta() {
        // No-argument COM call.
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }

    /**
     * One text out-value, returned unescaped.
     */
    public String dataMovimento() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outDataMovimento = new BemaString();
                Bematech.DataMovimento(b_outDataMovimento);
                return b_outDataMovimento.getBuffer();
            }
        });
    }

    /**
     * One text out-value, returned unescaped.
     */
    public String verificaIndiceAliquotasIss() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outIndice = new BemaString();
                Bematech.VerificaIndiceAliquotasIss(b_outIndice);
                return b_outIndice.getBuffer();
            }
        });
    }

    /**
     * The count comes back as text; no parsing is done here.
     */
    public String reducoesRestantesMFD() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outQtdReducoes = new BemaString();
                Bematech.ReducoesRestantesMFD(b_outQtdReducoes);
                return b_outQtdReducoes.getBuffer();
            }
        });
    }

    public int documentInserted() {
        // No-argument COM call.
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }

    public int mapaResumo() {
        // No-argument COM call.
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }

    /**
     * One text out-value from the native library.
     */
    public String verificaSensorPoucoPapelMFD() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outSensor = new BemaString();
                Bematech.VerificaSensorPoucoPapelMFD(b_outSensor);
                return b_outSensor.getBuffer();
            }
        });
    }

    /**
     * Picks the system folder from two environment-based paths: the first when it exists on disk,
     * otherwise the second. getenv returns null for an unset variable, and string concatenation
     * turns null into the text "null", so a missing variable makes the first path fail the
     * existence test.
     */
    private String winSystemDir() {
        String winDir = "";
        if (exists(System.getenv(a.a("")) + a.a(""))) {
            winDir = System.getenv(a.a("")) + a.a("");
        } else {
            winDir = System.getenv(a.a("")) + a.a("");
        }
        return winDir;
    }

    public int le_Status() {
        // No-argument COM call returning an int.
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }

    public int aberturaDoDia(String p_string, String p_int) {
        // Both values are sent as string Variants in parameter order.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(p_string), new Variant(p_int)).toInt();
    }

    /**
     * Text out-value from the MFD native function.
     */
    public String contadoresTotalizadoresNaoFiscaisMFD() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outContTot = new BemaString();
                Bematech.ContadoresTotalizadoresNaoFiscaisMFD(b_outContTot);
                return b_outContTot.getBuffer();
            }
        });
    }

    public int forcaImpactoAgulhas(int p_int) {
        // A single integer Variant.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(p_int)).toInt();
    }

    /**
     * Packs five arguments into an array, keeping null arguments as null elements, and defers to
     * executeCommand2.
     */
    public int executeCommand(String p_cmd, Object _p1, Object _p2, Object _p3, Object _p4, Object _p5) {
        return executeCommand2(p_cmd, new Object[] { _p1, _p2, _p3, _p4, _p5 });
    }

    /**
     * Thin wrapper over File.exists, which is false for a missing path.
     */
    private boolean exists(String file) {
        return new File(file).exists();
    }

    public int relatorioMesasAbertasSerial() {
        // No-argument COM call.
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }

    public int imprimeCheque(String p_banco, String p_valor, String p_fav, String p_cidade, String p_data, String p_obs) {
        // Six strings in parameter order through the six-argument call form.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(p_banco), new Variant(p_valor),
                             new Variant(p_fav), new Variant(p_cidade), new Variant(p_data), new Variant(p_obs)).toInt();
    }

    public int imprimeCardapio() {
        // No-argument COM call.
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }

    /**
     * Text out-value read inside doPrivileged.
     */
    public String comprovantesNaoFiscaisNaoEmitidosMFD() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outComp = new BemaString();
                Bematech.ComprovantesNaoFiscaisNaoEmitidosMFD(b_outComp);
                return b_outComp.getBuffer();
            }
        });
    }

    public int terminaFechamentoCupom(String str_MsgPromocional) {
        // One string argument; the COM result is returned as an int.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str_MsgPromocional)).toInt();
    }

    /**
     * The native call fills b_outVenda, whose text is returned without change.
     */
    public String vendaBruta() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outVenda = new BemaString();

                Bematech.VendaBruta(b_outVenda);

                return b_outVenda.getBuffer();
            }
        });
    }

    /**
     * One text out-value from the MFD native function.
     */
    public String verificaRelatorioGerencialMFD() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outTexto = new BemaString();
                Bematech.VerificaRelatorioGerencialMFD(b_outTexto);
                return b_outTexto.getBuffer();
            }
        });
    }

    /**
     * One text out-value, returned unescaped.
     */
    public String subTotal() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outST = new BemaString();
                Bematech.SubTotal(b_outST);
                return b_outST.getBuffer();
            }
        });
    }

    public int transferenciaMesa(String str_MesaOrigem, String str_MesaDestino) {
        // Origin first, destination second.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str_MesaOrigem), new Variant(str_MesaDestino))
                .toInt();
    }

    public int fechaCupom(String str_FormaPgto, String str_MsgPromocional, String str_Agradecimentos,
                          String str_Comprovante, String str_Moeda, String str_Doctos) {
        // Six strings in parameter order; the toInt result is returned unchanged.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str_FormaPgto), new Variant(str_MsgPromocional),
                             new Variant(str_Agradecimentos), new Variant(str_Comprovante), new Variant(str_Moeda),
                             new Variant(str_Doctos)).toInt();
    }

    /**
     * Counter as text from the MFD native function.
     */
    public String contadorRelatoriosGerenciaisMFD() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outCont = new BemaString();
                Bematech.ContadorRelatoriosGerenciaisMFD(b_outCont);
                return b_outCont.getBuffer();
            }
        });
    }

    /**
     * One text out-value.
     */
    public String cancelamentos() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outTotalCan = new BemaString();
                Bematech.Cancelamentos(b_outTotalCan);
                return b_outTotalCan.getBuffer();
            }
        });
    }

    /**
     * One text out-value from the MFD native function.
     */
    public String inscricaoEstadualMFD() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outIE = new BemaString();
                Bematech.InscricaoEstadualMFD(b_outIE);
                return b_outIE.getBuffer();
            }
        });
    }

    /**
     * Counter as text; no parsing here.
     */
    public String contadorCupomFiscalMFD() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outCont = new BemaString();
                Bematech.ContadorCupomFiscalMFD(b_outCont);
                return b_outCont.getBuffer();
            }
        });
    }

    public int espacoEntreLinhas(int p_int) {
        // A single integer Variant.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(p_int)).toInt();
    }

    /**
     * One text out-value, returned unescaped.
     */
    public String retornoAliquotas() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outIndice = new BemaString();
                Bematech.RetornoAliquotas(b_outIndice);
                return b_outIndice.getBuffer();
            }
        });
    }

    public int executeCommand(String p_cmd, Object _p1, Object _p2, Object _p3, Object _p4, Object _p5, Object _p6,
                              Object _p7, Object _p8, Object _p9, Object _p10) {
        // Ten arguments go as one array to executeCommand2, which sends them through callN.
        return executeCommand2(p_cmd, new Object[] { _p1, _p2, _p3, _p4, _p5, _p6, _p7, _p8, _p9, _p10 });
    }

    public int fechaCupomContaDividida(String p_string01, String p_string02, String p_string03, String p_string04,
                                       String p_string05, String p_string06, String p_string07) {
        // Seven strings through the seven-argument Dispatch.call form, in parameter order.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(p_string01), new Variant(p_string02),
                             new Variant(p_string03), new Variant(p_string04), new Variant(p_string05),
                             new Variant(p_string06), new Variant(p_string07)).toInt();
    }

    public int ImprimeCodigoBarrasISBN(String p_string) {
        // Same single-string call as the other ImprimeCodigoBarras methods; only the COM method
        // name taken from a.a differs.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(p_string)).toInt();
    }

    public int imprimeDepartamentos() {
        // No-argument COM call.
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }

    public int executeCommand(String p_cmd, Object _p1, Object _p2) {
        // Two-argument form of the generic path.
        return executeCommand2(p_cmd, new Object[] { _p1, _p2 });
    }

    public int ImprimeCodigoBarrasCODE93(String p_string) {
        // Single string argument, result as int.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(p_string)).toInt();
    }

    public int ImprimeCodigoBarrasUPCE(String p_string) {
        // Single string argument, result as int.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(p_string)).toInt();
    }

    /**
     * Text out-value from the MFD native function.
     */
    public String versaoFirmwareMFD() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outVersao = new BemaString();
                Bematech.VersaoFirmwareMFD(b_outVersao);
                return b_outVersao.getBuffer();
            }
        });
    }

    /**
     * Two integer flags returned as decimal text, joined in the order they are passed to the
     * native call.
     */
    public String flagsVinculacaoIss() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaInteger b_outFlagIISS = new BemaInteger();
                BemaInteger b_outFlagVM = new BemaInteger();
                Bematech.FlagsVinculacaoIss(b_outFlagIISS, b_outFlagVM);
                List<Object> l_result = new ArrayList<Object>();
                l_result.add(b_outFlagIISS.getNumber());
                l_result.add(b_outFlagVM.getNumber());
                return listToJs(l_result);
            }
        });
    }

    /**
     * Only the check self-test runs; autoTestVenda is not called from here. The method returns
     * true regardless.
     */
    public boolean autoTest() {
        autoTestCheque();
        return true;
    }

    public int verificaPapelPresenter() {
        // No-argument COM call.
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }

    public int ImprimeCodigoBarrasPLESSEY(String p_string) {
        // Single string argument, result as int.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(p_string)).toInt();
    }

    /**
     * Count as text from the native library.
     */
    public String numeroCuponsCancelados() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outNumCan = new BemaString();
                Bematech.NumeroCuponsCancelados(b_outNumCan);
                return b_outNumCan.getBuffer();
            }
        });
    }

    /**
     * The integer flags are returned unboxed, with no bit decoding done here.
     */
    public int flagsFiscais() {
        return AccessController.doPrivileged(new PrivilegedAction<Integer>() {
            @Override
            public Integer run() {
                BemaInteger b_outFlags = new BemaInteger();
                Bematech.FlagsFiscais(b_outFlags);
                return b_outFlags.getNumber();
            }
        });
    }

    public int iniciaPorta(String porta) {
        // The port is passed as a string Variant.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(porta)).toInt();
    }

    /**
     * Text out-value from the MFD native function.
     */
    public String tamanhoTotalMFD() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outTam = new BemaString();
                Bematech.TamanhoTotalMFD(b_outTam);
                return b_outTam.getBuffer();
            }
        });
    }

    /**
     * Copies the URL's content into localFileName in 32-byte chunks until read returns -1.
     * FileOutputStream truncates an existing file. Exceptions from opening or reading propagate to
     * extractLib and then to installLib.
     */
    private void download(String address, String localFileName) throws Exception {
        // Prints the address being fetched before any stream is opened.
        System.out.println(a.a("") + address);

        OutputStream out = new FileOutputStream(new File(localFileName));
        InputStream in = new URL(address).openStream();

        byte[] buffer = new byte[32];
        int nBytes = -1;
        while ((nBytes = in.read(buffer)) != -1) {
            out.write(buffer, 0, nBytes);
        }
        out.flush();
        out.close();
        in.close();
    }

    /**
     * The argument arrives as Object, so script may pass any value. It is parked in the static
     * params and cast to String inside run, so a value that is not a String throws
     * ClassCastException out of doPrivileged.
     */
    public String valorTotalizadorNaoFiscal(Object _p1) {
        params = new Object[] { _p1 };
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                String indice = (String)params[0];
                BemaString b_outvalor = new BemaString();
                // The index string is the input and b_outvalor the output.
                Bematech.ValorTotalizadorNaoFiscal(indice, b_outvalor);
                return b_outvalor.getBuffer();
            }
        });
    }

    /**
     * One text out-value from the native library.
     */
    public String verificaTotalizadoresParciais() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outTotais = new BemaString();
                Bematech.VerificaTotalizadoresParciais(b_outTotais);
                return b_outTotais.getBuffer();
            }
        });
    }

    /**
     * Text out-value from the MFD native function.
     */
    public String inscricaoMunicipalMFD() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outIM = new BemaString();
                Bematech.InscricaoMunicipalMFD(b_outIM);
                return b_outIM.getBuffer();
            }
        });
    }

    public int SelectDithering(int i_Param) {
        // A single integer Variant.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(i_Param)).toInt();
    }

    /**
     * Counter as text from the MFD native function.
     */
    public String contadorOperacoesNaoFiscaisCanceladasMFD() {

        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outCont = new BemaString();
                Bematech.ContadorOperacoesNaoFiscaisCanceladasMFD(b_outCont);
                return b_outCont.getBuffer();
            }
        });
    }

    public int executeCommand(String p_cmd, Object _p1) {
        // One-argument form: a one-element array for executeCommand2.
        return executeCommand2(p_cmd, new Object[] { _p1 });
    }

    /**
     * Text out-value from the MFD native function.
     */
    public String dataHoraUltimoDocumentoMFD() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outDH = new BemaString();
                Bematech.DataHoraUltimoDocumentoMFD(b_outDH);
                return b_outDH.getBuffer();
            }
        });
    }

    /**
     * Integer out-value, unboxed on return.
     */
    public int verificaReducaoZAutomatica() {
        return AccessController.doPrivileged(new PrivilegedAction<Integer>() {
            @Override
            public Integer run() {
                BemaInteger b_outStatus = new BemaInteger();
                Bematech.VerificaReducaoZAutomatica(b_outStatus);
                return b_outStatus.getNumber();
            }
        });
    }

    public int abreCupomRestaurante(String str_Mesa, String str_Couver) {
        // Two strings in parameter order.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str_Mesa), new Variant(str_Couver))
                .toInt();
    }

    /**
     * Count as text, returned unescaped.
     */
    public String numeroOperacoesNaoFiscais() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outNumOp = new BemaString();
                Bematech.NumeroOperacoesNaoFiscais(b_outNumOp);
                return b_outNumOp.getBuffer();
            }
        });
    }

    /**
     * Runs the self-test only when the named applet parameter parses as true. parseBoolean ignores
     * case and returns false for null, so a missing parameter disables it.
     */
    public void start() {
        boolean f = Boolean.parseBoolean(getParameter(a.a("")));
        if (f == false) return;
        autoTest();
    }

    public int executeCommand(String p_cmd, Object _p1, Object _p2, Object _p3, Object _p4) {
        // Four-argument form of the generic path.
        return executeCommand2(p_cmd, new Object[] { _p1, _p2, _p3, _p4 });
    }

    public int finalizaModoTEF() {
        // No-argument COM call.
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }

    public int habilitaExtratoLongo(boolean b_Modo) {
        // The boolean is sent as a boolean Variant.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(b_Modo)).toInt();
    }

    /**
     * Text out-value from the MFD native function.
     */
    public String verificaRecebimentoNaoFiscalMFD() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outRecNFis = new BemaString();
                Bematech.VerificaRecebimentoNaoFiscalMFD(b_outRecNFis);
                return b_outRecNFis.getBuffer();
            }
        });
    }

    /**
     * One text out-value read inside doPrivileged.
     */
    public String clicheProprietario() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outCliche = new BemaString();
                Bematech.ClicheProprietario(b_outCliche);
                return b_outCliche.getBuffer();
            }
        });
    }

    /**
     * Same hand-off as valorTotalizadorNaoFiscal: the payment name travels through params and is
     * cast to String inside run.
     */
    public String valorFormaPagamento(Object _p1) {
        params = new Object[] { _p1 };
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                String formaPagamento = (String)params[0];
                BemaString b_outValor = new BemaString();
                Bematech.ValorFormaPagamento(formaPagamento, b_outValor);
                return b_outValor.getBuffer();
            }
        });
    }

    public int leituraMemoriaFiscalData(String p_string01, String p_string02) {
        // Two strings in parameter order.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(p_string01), new Variant(p_string02))
                .toInt();
    }

    public int imprimeCopiaCheque() {
        // No-argument COM call.
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }

    public int registraVenda(String str_Codigo,
                             String str_Descricao,
                             String str_AliquotaICMS,
                             String str_TipoQtd,
                             String str_Qtd,
                             String str_Valor,
                             String str_TipoDesc,
                             String str_ValorDesc) {
        // Eight strings in parameter order. Unlike vendeItem, there is no separate decimal-places
        // argument.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str_Codigo), new Variant(str_Descricao),
                             new Variant(str_AliquotaICMS), new Variant(str_TipoQtd), new Variant(str_Qtd),
                             new Variant(str_Valor), new Variant(str_TipoDesc),
                             new Variant(str_ValorDesc)).toInt();
    }

    public int configuraTamanhoExtrato(int p_int) {
        // A single integer Variant.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(p_int)).toInt();
    }

    public int recebimentoNaoFiscal(String str_Indice, String str_Valor, String str_FormaPgto) {
        // Index, value and payment form, in that order.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str_Indice), new Variant(str_Valor),
                             new Variant(str_FormaPgto)).toInt();
    }

    /**
     * Check self-test: prints a header, then sends fixed commands through the 1-, 6- and
     * 0-argument executeCommand overloads and prints each result. It returns true whatever they
     * return.
     */
    public boolean autoTestCheque() {
        //teste cheque
        System.out.println(a.a(""));

        System.out.println(executeCommand(a.a(""), a.a("")));
        System.out.println(executeCommand(a.a(""), a.a(""), a.a(""), a.a(""),
                                       a.a(""), a.a(""), a.a("")));

        // Zero-argument overload, which sends an empty array to executeCommand2.
        System.out.println(executeCommand(a.a("")));

        return true;
    }

    /**
     * Counter as text from the MFD native function.
     */
    public String contadorComprovantesCreditoMFD() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outNumFCCC = new BemaString();
                Bematech.ContadorComprovantesCreditoMFD(b_outNumFCCC);
                return b_outNumFCCC.getBuffer();
            }
        });
    }

    public int configuraModeloImpressora(int p_int) {
        // A single integer Variant.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(p_int)).toInt();
    }

    /**
     * Counter as text from the MFD native function.
     */
    public String contadorFitaDetalheMFD() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outNumDFE = new BemaString();
                Bematech.ContadorFitaDetalheMFD(b_outNumDFE);
                return b_outNumDFE.getBuffer();
            }
        });
    }

    public int programaAliquota(String p_string, int p_int) {
        // String first, then integer.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(p_string), new Variant(p_int)).toInt();
    }

    public int abreConferenciaMesa(String str_Mesa) {
        // The table is passed as a string Variant.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str_Mesa)).toInt();
    }

    /**
     * Text out-value from the MFD native function.
     */
    public String UFProprietarioMFD() {

        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outUF = new BemaString();
                Bematech.UFProprietarioMFD(b_outUF);
                return b_outUF.getBuffer();
            }
        });
    }

    public int transferenciaItem(String str_MesaOrigem, String str_MesaDestino, String str_Codigo,
                                 String str_Unidades, String str_Frac) {
        // Five strings through the five-argument call form, in parameter order.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str_MesaOrigem), new Variant(str_MesaDestino),
                             new Variant(str_Codigo), new Variant(str_Unidades), new Variant(str_Frac))
                .toInt();
    }

    public int relatorioMesasAbertas(String str_Nro) {
        // One string argument.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str_Nro)).toInt();
    }

    /**
     * Text out-value from the MFD native function.
     */
    public String subTotalComprovanteNaoFiscalMFD() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outST = new BemaString();
                Bematech.SubTotalComprovanteNaoFiscalMFD(b_outST);
                return b_outST.getBuffer();
            }
        });
    }

    /**
     * Four integer out-values returned as decimal text joined in the order RET, ST1, ST2, ST3.
     */
    public String retornoImpressoraMFD() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaInteger b_outRET = new BemaInteger();
                BemaInteger b_outST1 = new BemaInteger();
                BemaInteger b_outST2 = new BemaInteger();
                BemaInteger b_outST3 = new BemaInteger();
                Bematech.RetornoImpressoraMFD(b_outRET, b_outST1, b_outST2, b_outST3);
                List<Object> l_result = new ArrayList<Object>();
                l_result.add(b_outRET.getNumber());
                l_result.add(b_outST1.getNumber());
                l_result.add(b_outST2.getNumber());
                l_result.add(b_outST3.getNumber());
                return listToJs(l_result);
            }
        });
    }

    /**
     * Count as text from the native library.
     */
    public String numeroReducoes() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outNum = new BemaString();
                Bematech.NumeroReducoes(b_outNum);
                return b_outNum.getBuffer();
            }
        });
    }

    public int ImprimeCodigoBarrasPDF417(int tipoPDF417, int deslocEsquerda, int altura, int correcaoErros, String codigo) {
        // Four ints then the code string, each as its own Variant, in parameter order.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(tipoPDF417), new Variant(deslocEsquerda),
                             new Variant(altura), new Variant(correcaoErros), new Variant(codigo)).toInt();
    }

    /**
     * Integer out-value, unboxed on return.
     */
    public int statusEstendidoMFD() {
        return AccessController.doPrivileged(new PrivilegedAction<Integer>() {
            @Override
            public Integer run() {
                BemaInteger b_outStatus = new BemaInteger();
                Bematech.StatusEstendidoMFD(b_outStatus);
                return b_outStatus.getNumber();
            }
        });
    }

    public int efetuaFormaPagamentoIndice(String str_FormaPgto, String str_Valor) {
        // Two strings in parameter order.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str_FormaPgto), new Variant(str_Valor))
                .toInt();
    }

    public int fechaCupomResumido(String str_FormaPgto, String str_MsgPromocional) {
        // Two strings in parameter order.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str_FormaPgto),
                             new Variant(str_MsgPromocional)).toInt();
    }

    public int leituraX() {
        // No-argument COM call.
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }

    public int ImprimeCodigoBarrasEAN13(String p_string) {
        // Single string argument, result as int.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(p_string)).toInt();
    }

    public int executeCommand(String p_cmd, Object _p1, Object _p2, Object _p3, Object _p4, Object _p5,
                              Object _p6) {
        // Six-argument form of the generic path.
        return executeCommand2(p_cmd, new Object[] { _p1, _p2, _p3, _p4, _p5, _p6 });
    }

    public int programaTruncamento() {
        // No-argument COM call.
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }

    public int ConfiguraCodigoBarras(int unidEsp, int alturaCod, int lagEsquerda, int largura, int tipoCaracter) {
        // Five integers in parameter order through the five-argument call form.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(unidEsp), new Variant(alturaCod),
                             new Variant(lagEsquerda), new Variant(largura), new Variant(tipoCaracter)).toInt();
    }

    /**
     * One text out-value from the native library.
     */
    public String verificaDepartamentos() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outDepartamentos = new BemaString();
                Bematech.VerificaDepartamentos(b_outDepartamentos);
                return b_outDepartamentos.getBuffer();
            }
        });
    }

    /**
     * Count as text from the native library.
     */
    public String numeroSubstituicoesProprietario() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outNumSub = new BemaString();
                Bematech.NumeroSubstituicoesProprietario(b_outNumSub);
                return b_outNumSub.getBuffer();
            }
        });
    }

    public int fechaRelatorioXouZ() {
        // No-argument COM call.
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }

    /**
     * Unlike executeCommand2, this chooses a Dispatch form by array length. Arrays of 0 to 8
     * elements go through Dispatch.call with each element wrapped in a Variant. Arrays of 9 to 11
     * go through callN as raw Objects. Any other length prints a message and returns -1. A null
     * array throws NullPointerException at params.length, which the catch turns into -1.
     */
    public int executeCommand(final String p_cmd, final Object[] p_params) {
        cmd = p_cmd;
        params = p_params;

        return AccessController.doPrivileged(new PrivilegedAction<Integer>() {
            @Override
            public Integer run() {
                // Values are copied from the static fields; the final parameters themselves are
                // not read in run.
                String cmd = HTMLBematechPrinterApplet.cmd;
                Object[] params = HTMLBematechPrinterApplet.params;
                try {
                    // Example: an array of three strings selects case 3 and becomes three string
                    // Variants, while an array of twelve falls to default.
                    switch (params.length) {
                    case 0:
                        return Dispatch.call(ocxBematech, cmd).toInt();

                    case 1:
                        return Dispatch.call(ocxBematech, cmd, new Variant(params[0])).toInt();
                    case 2:
                        return Dispatch.call(ocxBematech, cmd, new Variant(params[0]), new Variant(params[1])).toInt();
                    case 3:
                        return Dispatch.call(ocxBematech, cmd, new Variant(params[0]), new Variant(params[1]),
                                             new Variant(params[2])).toInt();
                    case 4:
                        return Dispatch.call(ocxBematech, cmd, new Variant(params[0]), new Variant(params[1]),
                                             new Variant(params[2]), new Variant(params[3])).toInt();
                    case 5:
                        return Dispatch.call(ocxBematech, cmd, new Variant(params[0]), new Variant(params[1]),
                                             new Variant(params[2]), new Variant(params[3]), new Variant(params[4])).toInt();
                    case 6:
                        return Dispatch.call(ocxBematech, cmd, new Variant(params[0]), new Variant(params[1]),
                                             new Variant(params[2]), new Variant(params[3]), new Variant(params[4]),
                                             new Variant(params[5])).toInt();
                    case 7:
                        return Dispatch.call(ocxBematech, cmd, new Variant(params[0]), new Variant(params[1]),
                                             new Variant(params[2]), new Variant(params[3]), new Variant(params[4]),
                                             new Variant(params[5]), new Variant(params[6])).toInt();
                    case 8:
                        return Dispatch.call(ocxBematech, cmd, new Variant(params[0]), new Variant(params[1]),
                                             new Variant(params[2]), new Variant(params[3]), new Variant(params[4]),
                                             new Variant(params[5]), new Variant(params[6]), new Variant(params[7])).toInt();
                    case 9:
                    // Nine, ten and eleven share the callN path.
                    case 10:
                    case 11:
                        return Dispatch.callN(ocxBematech, cmd, params).toInt();
                    default:
                        // Prints a message with the offending length; execution then leaves the
                        // switch and reaches the -1 return.
                        System.out.println(a.a("") + params.length);
                    }
                } catch (Exception e) {
                    // Only the exception message is printed; the stack trace is not.
                    System.out.println(e.getMessage());
                }

                return -1;
            }
        });
    }

    /**
     * The input string is the first native argument, and the native call writes its result into
     * nroSerie, whose buffer is returned.
     */
    public String numeroSerieDescriptografado(Object _p1) {
        params = new Object[] { _p1 };
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                String nroSerieDescriptografado = (String)params[0];
                BemaString nroSerie = new BemaString();
                Bematech.NumeroSerieDescriptografado(nroSerieDescriptografado, nroSerie);
                return nroSerie.getBuffer();
            }
        });
    }

    /**
     * One text out-value from the native library.
     */
    public String dadosUltimaReducao() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outReducao = new BemaString();
                Bematech.DadosUltimaReducao(b_outReducao);
                return b_outReducao.getBuffer();
            }
        });
    }

    /**
     * Count as text from the native library.
     */
    public String numeroIntervencoes() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outNum = new BemaString();
                Bematech.NumeroIntervencoes(b_outNum);
                return b_outNum.getBuffer();
            }
        });
    }

    public int cardapioPelaSerial() {
        // No-argument COM call.
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }

    public int BematechTX(String str_ComandoTX) {
        // The command string is passed through unchanged as a string Variant.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str_ComandoTX)).toInt();
    }

    /**
     * MFD variant of valorFormaPagamento, with the same hand-off through params.
     */
    public String valorFormaPagamentoMFD(Object _p1) {
        params = new Object[] { _p1 };
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                String formaPagamento = (String)params[0];
                BemaString b_outValor = new BemaString();
                Bematech.ValorFormaPagamentoMFD(formaPagamento, b_outValor);
                return b_outValor.getBuffer();
            }
        });
    }

    public int leituraMemoriaFiscalSerialReducao(String p_string01, String p_string02) {
        // Two strings in parameter order.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(p_string01), new Variant(p_string02))
                .toInt();
    }

    public int alteraSimboloMoeda(String str_SimboloMoeda) {
        // One string argument.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str_SimboloMoeda)).toInt();
    }

    public int fechaCupomResumidoRestaurante(String str_Gorjeta, String str_MsgPromocional) {
        // Two strings in parameter order.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str_Gorjeta),
                             new Variant(str_MsgPromocional)).toInt();
    }

    public int usaComprovanteNaoFiscalVinculadoTEF(String str_Indice) {
        // Index passed as a string.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str_Indice)).toInt();
    }

    public int fechaRelatorioGerencial() {
        // No-argument COM call.
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }

    /**
     * Text out-value from the MFD native function.
     */
    public String minutosEmitindoDocumentosFiscaisMFD() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outMIEDFMFD = new BemaString();
                Bematech.MinutosEmitindoDocumentosFiscaisMFD(b_outMIEDFMFD);
                return b_outMIEDFMFD.getBuffer();
            }
        });
    }

    public int abrePortaSerial() {
        // No-argument COM call.
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }

    public int acionaGaveta() {
        // No-argument COM call.
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }

    public int programaHorarioVerao() {
        // No-argument COM call.
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }

    /**
     * MFD variant of valorTotalizadorNaoFiscal, with the same hand-off of its index through
     * params.
     */
    public String valorTotalizadorNaoFiscalMFD(Object _p1) {
        params = new Object[] { _p1 };
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                String indice = (String)params[0];
                BemaString b_outValor = new BemaString();
                Bematech.ValorTotalizadorNaoFiscalMFD(indice, b_outValor);
                return b_outValor.getBuffer();
            }
        });
    }

    /**
     * Text out-value from the native ISS function.
     */
    public String verificaAliquotasIss() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outAliquotaISSQN = new BemaString();
                Bematech.VerificaAliquotasISS(b_outAliquotaISSQN);
                return b_outAliquotaISSQN.getBuffer();
            }
        });
    }

    public int efetuaFormaPagamentoIndiceDescricaoForma(String p_string01, String p_string02) {
        // Two strings in parameter order.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(p_string01), new Variant(p_string02))
                .toInt();
    }

    public int fechaComprovanteNaoFiscalVinculado() {
        // No-argument COM call.
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }

    /**
     * Runs external commands built from a fixed prefix, systemDir and a fixed suffix. Each waitFor
     * completes before the next command starts, so they run one at a time. The first command has
     * its own try, so its failure does not stop the rest; in the second block, an exception skips
     * the commands after it. Exit codes and process output are not read.
     */
    private void regsvr() {
        System.out.println(a.a(""));
        try {
            Process p = Runtime.getRuntime().exec(a.a("") + systemDir + a.a(""));
            // waitFor blocks the calling thread, which on this path is the one running init, until
            // the process ends.
            p.waitFor();
        } catch (Exception e) {
            System.out.println(a.a("") + e.getMessage());
        }

        try {
            System.out.println(a.a(""));

            // The second block starts here; each command in it depends on the previous one not
            // throwing.
            Process p = Runtime.getRuntime().exec(a.a("") + systemDir + a.a(""));
            p.waitFor();

            System.out.println(a.a(""));

            p = Runtime.getRuntime().exec(a.a("") + systemDir + a.a(""));
            p.waitFor();
            p = Runtime.getRuntime().exec(a.a("") + systemDir + a.a(""));
            p.waitFor();

            p = Runtime.getRuntime().exec(a.a("") + systemDir + a.a(""));
            p.waitFor();
            
            System.out.println(a.a(""));
            p = Runtime.getRuntime().exec(a.a("") + systemDir + a.a(""));
            p.waitFor();
        } catch (Exception e) {
            System.out.println(a.a("")+e.getMessage());
        }
    }

    public int habilitaPresenterRetratil(boolean b_Param) {
        // The boolean is sent as a boolean Variant.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(b_Param)).toInt();
    }

    /**
     * One text out-value from the native library.
     */
    public String numeroLoja() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outNro = new BemaString();
                Bematech.NumeroLoja(b_outNro);
                return b_outNro.getBuffer();
            }
        });
    }

    /**
     * One text out-value from the native library.
     */
    public String verificaTruncamento() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outTrunca = new BemaString();
                Bematech.VerificaTruncamento(b_outTrunca);
                return b_outTrunca.getBuffer();
            }
        });
    }

    public int executeCommand(String p_cmd, Object _p1, Object _p2, Object _p3, Object _p4, Object _p5,
                              Object _p6, Object _p7, Object _p8) {
        // Eight-argument form of the generic path.
        return executeCommand2(p_cmd, new Object[] { _p1, _p2, _p3, _p4, _p5, _p6, _p7, _p8 });
    }

    public int registroVendaSerial(String p_string) {
        // One string argument.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(p_string)).toInt();
    }

    public int aumentaDescricaoItem(String p_string) {
        // One string argument.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(p_string)).toInt();
    }

    /**
     * Text out-value from the MFD native function.
     */
    public String dadosUltimaReducaoMFD() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outVendasBrutas = new BemaString();
                Bematech.DadosUltimaReducaoMFD(b_outVendasBrutas);
                return b_outVendasBrutas.getBuffer();
            }
        });
    }

    public int dadosSintegra() {
        // No-argument COM call.
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }

    public int fechaCupomRestaurante(String str_Gorjeta, String str_Agradecimentos, String str_Comprovante,
                                     String str_Moeda, String str_Doctos, String str_Impressao) {
        // Six strings in parameter order.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str_Gorjeta), new Variant(str_Agradecimentos),
                             new Variant(str_Comprovante), new Variant(str_Moeda), new Variant(str_Doctos),
                             new Variant(str_Impressao)).toInt();
    }

    /**
     * Minutes as text; no parsing here.
     */
    public String minutosLigada() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outMinLigada = new BemaString();
                Bematech.MinutosLigada(b_outMinLigada);
                return b_outMinLigada.getBuffer();
            }
        });
    }

    /**
     * Text out-value from the MFD native function.
     */
    public String tempoRestanteComprovanteMFD() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outTemp = new BemaString();
                Bematech.TempoRestanteComprovanteMFD(b_outTemp);
                return b_outTemp.getBuffer();
            }
        });
    }

    public int executeCommand(String p_cmd, Object _p1, Object _p2, Object _p3, Object _p4, Object _p5, Object _p6,
                              Object _p7) {
        // Seven-argument form of the generic path.
        return executeCommand2(p_cmd, new Object[] { _p1, _p2, _p3, _p4, _p5, _p6, _p7 });
    }

    public int verificaEstadoGaveta() {
        // An integer Variant created by reference (second constructor argument true), starting at
        // 0, so the COM method can write into it. The call's own result is ignored, and the value
        // is read back with getIntRef afterwards.
        Variant status = new Variant(Integer.valueOf(0), true);
        Dispatch.call(ocxBematech, a.a(""), status);
        
        return status.getIntRef();
    }

    public int usaUnidadeMedida(String str_Unidade) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str_Unidade)).toInt();
    }

    /**
     * Returns the raw environment value, which is null when the variable is unset.
     */
    private String windowsDir() {
        return System.getenv(a.a(""));
    }

    /**
     * Four integer out-values returned as decimal text joined in the order RET, ST1, ST2, ST3.
     */
    public String verificaEstadoImpressoraMFD() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaInteger b_outRET = new BemaInteger();
                BemaInteger b_outST1 = new BemaInteger();
                BemaInteger b_outST2 = new BemaInteger();
                BemaInteger b_outST3 = new BemaInteger();
                Bematech.VerificaEstadoImpressoraMFD(b_outRET, b_outST1, b_outST2, b_outST3);
                List<Object> l_result = new ArrayList<Object>();
                l_result.add(b_outRET.getNumber());
                l_result.add(b_outST1.getNumber());
                l_result.add(b_outST2.getNumber());
                l_result.add(b_outST3.getNumber());
                return listToJs(l_result);
            }
        });
    }

    public int verificaImpressoraLigada() {
        // No-argument COM call.
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }

    public int sangria(String str_Valor) {
        // The amount is passed as a string Variant.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str_Valor)).toInt();
    }

    /**
     * Minutes as text from the native library.
     */
    public String minutosImprimindo() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outMinImp = new BemaString();
                Bematech.MinutosImprimindo(b_outMinImp);
                return b_outMinImp.getBuffer();
            }
        });
    }

    /**
     * Date and hour joined in that order.
     */
    public String dataHoraImpressora() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outDia = new BemaString();
                BemaString b_outHora = new BemaString();
                Bematech.DataHoraImpressora(b_outDia, b_outHora);
                List<Object> l_result = new ArrayList<Object>();
                l_result.add(b_outDia.getBuffer());
                l_result.add(b_outHora.getBuffer());
                return listToJs(l_result);
            }
        });
    }

    public int ImprimeCodigoBarrasCODE128(String p_string) {
        // Single string argument, result as int.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(p_string)).toInt();
    }

    public int relatorioTipo60Mestre() {
        // No-argument COM call.
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }

    /**
     * One text out-value from the native library.
     */
    public String totalIcmsCupom() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outValorIcmsCupom = new BemaString();
                Bematech.TotalIcmsCupom(b_outValorIcmsCupom);
                return b_outValorIcmsCupom.getBuffer();
            }
        });
    }

    public int nomeiaTotalizadorNaoSujeitoIcms(int p_int, String p_string) {
        // Integer index first, then the name.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(p_int), new Variant(p_string)).toInt();
    }

    public int infoBalanca(String str_Codigo,
                           String str_Descricao,
                           String str_Preco,
                           String str_Tara,
                           String str_MolhadoRaso) {
        // Five strings in parameter order.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str_Codigo), new Variant(str_Descricao),
                             new Variant(str_Preco), new Variant(str_Tara), new Variant(str_MolhadoRaso)).toInt();
    }

    /**
     * One text out-value from the native library.
     */
    public String modeloImpressora() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outModelo = new BemaString();
                Bematech.ModeloImpressora(b_outModelo);
                return b_outModelo.getBuffer();
            }
        });
    }

    /**
     * Text out-value from the MFD native function.
     */
    public String percentualLivreMFD() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outDescontos = new BemaString();
                Bematech.PercentualLivreMFD(b_outDescontos);
                return b_outDescontos.getBuffer();
            }
        });
    }
    
    /**
     * Joins the string form of each element, escaped by stringToJs with the newline replacement of
     * its false branch, and inserts the separator from a.a between elements but not after the
     * last. Example: two elements x and y give escaped x, then the separator, then escaped y.
     */
    private String listToJs(List<?> l) {
        String rst = "";
        int size = l.size();
        if (size>0) {
            rst = "";
            for (int j=0; j<size; j++) {
                // toString turns Integer values into decimal text; a null element would throw
                // NullPointerException here.
                rst += stringToJs(l.get(j).toString(),false);
                // The separator is skipped for the last index, so a single element produces no
                // separator.
                if ( j != size-1) rst += a.a("");
            }
            rst += "";
        }
        
        return rst;
    }
    
    public int programaCaracterAutenticacao(String str_char) {
        // One string argument.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str_char)).toInt();
    }

    public int linhasEntreCupons(int p_int) {
        // A single integer Variant.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(p_int)).toInt();
    }

    public int executeCommand(String p_cmd, Object _p1, Object _p2, Object _p3, Object _p4, Object _p5,
                              Object _p6, Object _p7, Object _p8, Object _p9, Object _p10, Object _p11) {
        // Eleven-argument form of the generic path.
        return executeCommand2(p_cmd, new Object[] { _p1, _p2, _p3, _p4, _p5, _p6, _p7, _p8, _p9, _p10, _p11 });
    }

    public int contaDividida(String str_FormaPgto, String str_MsgPromocional, String str_ItensCC) {
        // Three strings in parameter order.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str_FormaPgto), new Variant(str_MsgPromocional),
                             new Variant(str_ItensCC)).toInt();
    }

    public int efetuaFormaPagamentoDescricaoForma(String p_string01, String p_string02, String p_string03) {
        // Three strings in parameter order.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(p_string01), new Variant(p_string02),
                             new Variant(p_string03)).toInt();
    }

    public int autenticaDoc(String p_string, int p_int) {
        // String first, then integer.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(p_string), new Variant(p_int)).toInt();
    }

    /**
     * Start and end values joined in that order.
     */
    public String inicioFimCOOsMFD() {

        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outCOOIni = new BemaString();
                BemaString b_outCOOFin = new BemaString();
                Bematech.InicioFimCOOsMFD(b_outCOOIni, b_outCOOFin);
                List<Object> l_result = new ArrayList<Object>();
                l_result.add(b_outCOOIni.getBuffer());
                l_result.add(b_outCOOFin.getBuffer());
                return listToJs(l_result);
            }
        });
    }

    public int fechaConferenciaMesa(String str_Mesa, String str_FormaPgto, String str_MsgPromocional) {
        // Three strings in parameter order.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str_Mesa), new Variant(str_FormaPgto),
                             new Variant(str_MsgPromocional)).toInt();
    }

    public int cancelaVenda(String str_Codigo,
                            String str_Descricao,
                            String str_Aliquota,
                            String str_TipoQtd,
                            String str_Qtd,
                            String str_Valor,
                            String str_TipoDesc,
                            String str_ValorDesc) {
        // Eight strings in parameter order through the eight-argument call form.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str_Codigo), new Variant(str_Descricao),
                             new Variant(str_Aliquota), new Variant(str_TipoQtd), new Variant(str_Qtd),
                             new Variant(str_Valor), new Variant(str_TipoDesc),
                             new Variant(str_ValorDesc)).toInt();
    }

    public int impressaoCarne(String str_Criterio,
                              String str_ContaCarne,
                              String str_Descricao,
                              String str_Valor,
                              String str_ModoParcela,
                              String str_Parcelas,
                              String str_DiaMesEmissao,
                              String str_Fator,
                              String str_ValorInicial,
                              String str_ParcelaInicial) {
        // Ten strings through callN in parameter order.
        return Dispatch.callN(ocxBematech, a.a(""), new Object[] {new Variant(str_Criterio),
                              new Variant(str_ContaCarne), new Variant(str_Descricao), new Variant(str_Valor),
                              new Variant(str_ModoParcela), new Variant(str_Parcelas), new Variant(str_DiaMesEmissao),
                              new Variant(str_Fator), new Variant(str_ValorInicial), new Variant(str_ParcelaInicial)}).toInt();
    }

    /**
     * Counter as text from the native library.
     */
    public String contadorBilhetePassagem() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outNum = new BemaString();
                Bematech.ContadorBilhetePassagem(b_outNum);
                return b_outNum.getBuffer();
            }
        });
    }

    /**
     * Text out-value from the MFD native function.
     */
    public String numeroSerieMemoriaMFD() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outNumSerie = new BemaString();
                Bematech.NumeroSerieMemoriaMFD(b_outNumSerie);
                return b_outNumSerie.getBuffer();
            }
        });
    }

    /**
     * One text out-value from the native library.
     */
    public String ultimoItemVendido() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outNomeItem = new BemaString();
                Bematech.UltimoItemVendido(b_outNomeItem);
                return b_outNomeItem.getBuffer();
            }
        });
    }

    /**
     * Rewrites s character by character. Backslash, single quote and double quote each get a
     * replacement. A newline gets one of two replacements chosen by f (listToJs passes false).
     * Carriage returns are dropped, and other characters are copied. Two regex replaceAll passes
     * then run over the whole result. A null input returns without entering the loop.
     */
    private String stringToJs(String s, boolean f) {
        
        StringBuffer sb = null;
        
        if (s != null) {
            // Capacity starts at the input length; replacements may grow the buffer beyond it.
            sb = new StringBuffer(s.length());
            
            int len = s.length();
            for (int i = 0; i < len; i++) {
                // Get the next character.
                char ch = s.charAt(i);

                // Backslashes, quotes and line breaks are replaced; carriage returns are dropped.
                if ( ch == '\\') {
                    sb.append(a.a(""));
                } else if (ch == '\'') {
                    sb.append(a.a(""));
                } else if ( ch == '"' ) {
                    sb.append(a.a(""));
                } else if (ch == '\n') {
                    // Example: "a\r\nb" with f false becomes a, the false-branch newline
                    // replacement, then b, because the carriage return is skipped.
                    if (!f) sb.append(a.a(""));
                    else sb.append(a.a(""));
                } else if (ch == '\r') {
                    continue;
                } else {
                    sb.append(ch);
                }
            }
            // replaceAll treats its first argument as a regular expression and its second as a
            // replacement in which backslash and dollar are special, so these strings follow regex
            // rules rather than literal matching.
            return sb.toString().replaceAll(a.a(""), a.a("")).replaceAll(a.a(""), a.a(""));
        } else {//s == null
            return "";
        }
    }    
    

    public int leituraMemoriaFiscalSerialData(String p_string01, String p_string02) {
        // Two strings in parameter order.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(p_string01), new Variant(p_string02))
                .toInt();
    }

    public int efetuaFormaPagamento(String p_string01, String p_string02) {
        // Two strings in parameter order.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(p_string01), new Variant(p_string02))
                .toInt();
    }

    public int conferenciaMesa(String str_Mesa, String str_Desconto, String str_FormaPgto,
                               String str_MsgPromocional) {
        // Four strings in parameter order.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str_Mesa), new Variant(str_Desconto),
                             new Variant(str_FormaPgto), new Variant(str_MsgPromocional)).toInt();
    }

    /**
     * Setup order matters. Two boolean applet parameters are read, the directories are resolved,
     * installLib(false) runs, ComThread.InitSTA initialises COM for this thread, and only then is
     * the COM object created. The first and second creation blocks run independently, so with both
     * options true the second object replaces the first in ocxBematech. The last block runs only
     * when both are false.
     */
    public void init() {
        System.out.println(a.a(""));

        // parseBoolean returns false for a missing parameter, so an absent parameter counts as
        // false.
        boolean firstOption = Boolean.parseBoolean(getParameter(a.a("")));
        boolean secondOption = Boolean.parseBoolean(getParameter(a.a("")));
        
        systemDir = winSystemDir();
        driverDir = systemDir + a.a("");
                
        // Non-forced install: it does nothing once this instance has installed, or when the
        // checked file is present.
        installLib(false);
        
        // Must come before every ActiveXComponent construction below.
        ComThread.InitSTA();

        if ( firstOption ) {
            try {
                System.out.println(a.a(""));
                
                ocxBematech = new ActiveXComponent("");



            } catch (Exception e) {
                // When creation fails, installation is forced and creation is retried once; if the
                // retry also throws, the exception leaves init.
                installLib(true);
                ocxBematech = new ActiveXComponent("");
            }
        }
        
        // With both options true, this block runs after the first, and its object overwrites
        // ocxBematech.
        if ( secondOption ) {
            try {
                System.out.println(a.a(""));
                
                ocxBematech = new ActiveXComponent("");



            } catch (Exception e) {
                // Same forced reinstall and single retry as the first block.
                installLib(true);
                ocxBematech = new ActiveXComponent("");
            }        
        } else if ( !firstOption ) {
            try {
                System.out.println(a.a(""));
                
                ocxBematech = new ActiveXComponent("");



            } catch (Exception e) {
                // Same forced reinstall and single retry as the other blocks.
                installLib(true);
                ocxBematech = new ActiveXComponent("");
            }            
        }


    }
    
    /**
     * Integer out-value, unboxed on return.
     */
    public int monitoramentoPapel() {
        return AccessController.doPrivileged(new PrivilegedAction<Integer>() {
            @Override
            public Integer run() {
                BemaInteger b_outstatus = new BemaInteger();
                Bematech.MonitoramentoPapel(b_outstatus);
                return b_outstatus.getNumber();
            }
        });
    }

    /**
     * Text out-value from the MFD native function.
     */
    public String dataMovimentoUltimaReducaoMFD() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outData = new BemaString();
                Bematech.DataMovimentoUltimaReducaoMFD(b_outData);
                return b_outData.getBuffer();
            }
        });
    }

    public int ImprimeCodigoBarrasCODABAR(String p_string) {
        // Single string argument, result as int.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(p_string)).toInt();
    }

    public int usaComprovanteNaoFiscalVinculado(String str_Indice) {
        // Index passed as a string.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str_Indice)).toInt();
    }

    public int comandoTX(String str_ComandoTX, int i_Param) {
        // String command and integer parameter, in that order.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str_ComandoTX), new Variant(i_Param))
                .toInt();
    }

    public int relatorioGerencialTEF(String p_string) {
        // One string argument.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(p_string)).toInt();
    }

    /**
     * Returns a constant without contacting the printer.
     */
    public String diagnose() {
        return "";
    }

    /**
     * One text out-value from the native library.
     */
    public String grandeTotal() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outGrandeTotal = new BemaString();
                Bematech.GrandeTotal(b_outGrandeTotal);
                return b_outGrandeTotal.getBuffer();
            }
        });
    }

    public int cancelaCupom() {
        // No-argument COM call.
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }

    public int programaArredondamento() {
        // No-argument COM call.
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }

    /**
     * One text out-value from the native library.
     */
    public String numeroSerieCriptografado() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outNumSerie = new BemaString();
                Bematech.NumeroSerieCriptografado(b_outNumSerie);
                return b_outNumSerie.getBuffer();
            }
        });
    }

    /**
     * Non-MFD counterpart of contadoresTotalizadoresNaoFiscaisMFD.
     */
    public String contadoresTotalizadoresNaoFiscais() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outContTot = new BemaString();
                Bematech.ContadoresTotalizadoresNaoFiscais(b_outContTot);
                return b_outContTot.getBuffer();
            }
        });
    }

    /**
     * One text out-value from the native library.
     */
    public String descontos() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outDescontos = new BemaString();
                Bematech.Descontos(b_outDescontos);
                return b_outDescontos.getBuffer();
            }
        });
    }

    public int executeCommand(String p_cmd, Object _p1, Object _p2, Object _p3, Object _p4, Object _p5,
                              Object _p6, Object _p7, Object _p8, Object _p9, Object _p10, Object _p11,
                              Object _p12) {
        // Twelve arguments go to executeCommand2, which sends any length through callN.
        return executeCommand2(p_cmd,
                               new Object[] { _p1, _p2, _p3, _p4, _p5, _p6, _p7, _p8, _p9, _p10, _p11, _p12 });
    }

    /**
     * CGC and IE joined in that order.
     */
    public String CGCIE() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outCGC = new BemaString();
                BemaString b_outIE = new BemaString();
                Bematech.CGC_IE(b_outCGC, b_outIE);
                List<Object> l_result = new ArrayList<Object>();
                l_result.add(b_outCGC.getBuffer());
                l_result.add(b_outIE.getBuffer());
                return listToJs(l_result);
            }
        });
    }

    public int abreCupom(String p_cpf) {
        // One string argument.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(p_cpf)).toInt();
    }

    public int nomeiaDepartamento(int p_int, String p_string) {
        // Integer index first, then the name.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(p_int), new Variant(p_string)).toInt();
    }

    public int ImprimeCodigoBarrasEAN8(String p_string) {
        // Single string argument, result as int.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(p_string)).toInt();
    }

    public int relatorioGerencial(String p_string) {
        // One string argument.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(p_string)).toInt();
    }

    /**
     * Integer flag, unboxed on return.
     */
    public int verificaFlagCorteMFD() {
        return AccessController.doPrivileged(new PrivilegedAction<Integer>() {
            @Override
            public Integer run() {
                BemaInteger b_outFlag = new BemaInteger();
                Bematech.VerificaFlagCorteMFD(b_outFlag);
                return b_outFlag.getNumber();
            }
        });
    }

    /**
     * One text out-value from the native library.
     */
    public String versaoFirmware() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outVersao = new BemaString();
                Bematech.VersaoFirmware(b_outVersao);
                return b_outVersao.getBuffer();
            }
        });
    }

    public int ImprimeBitmap(String diretorio, int modoDeImpressao) {
        // Path string then integer mode.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(diretorio), new Variant(modoDeImpressao))
                .toInt();
    }

    /**
     * Text out-value from the MFD native function.
     */
    public String totalLivreMFD() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outTotalLivre = new BemaString();
                Bematech.TotalLivreMFD(b_outTotalLivre);
                return b_outTotalLivre.getBuffer();
            }
        });
    }

    /**
     * Text out-value from the MFD native function.
     */
    public String LeituraChequeMFD() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outLeituraCheque = new BemaString();
                Bematech.LeituraChequeMFD(b_outLeituraCheque);
                return b_outLeituraCheque.getBuffer();
            }
        });
    }

    public int programaMoedaSingula(String str_MoedaSingular) {
        // One string argument.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str_MoedaSingular)).toInt();
    }

    public int habilitaEsperaImpressao(boolean b_Opcao) {
        // The boolean is sent as a boolean Variant.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(b_Opcao)).toInt();
    }

    public int executeCommand(String p_cmd, Object _p1, Object _p2, Object _p3, Object _p4, Object _p5,
                              Object _p6, Object _p7, Object _p8, Object _p9) {
        // Nine-argument form of the generic path.
        return executeCommand2(p_cmd, new Object[] { _p1, _p2, _p3, _p4, _p5, _p6, _p7, _p8, _p9 });
    }

    public String numeroSerie() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outNum = new BemaString();
                Bematech.NumeroReducoes(b_outNum);
                return b_outNum.getBuffer();
            }
        });
    }

    public int executeCommand(String p_cmd, Object _p1, Object _p2, Object _p3) {
        // Three-argument form of the generic path.
        return executeCommand2(p_cmd, new Object[] { _p1, _p2, _p3 });
    }

    /**
     * Non-MFD counterpart of verificaTotalizadoresNaoFiscaisMFD.
     */
    public String verificaTotalizadoresNaoFiscais() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outTotalizadores = new BemaString();
                Bematech.VerificaTotalizadoresNaoFiscais(b_outTotalizadores);
                return b_outTotalizadores.getBuffer();
            }
        });
    }

    public int vendeItemDepartamento(String str_Codigo,
                                     String str_Descricao,
                                     String str_Aliquota,
                                     String str_TipoQuantidade,
                                     String str_Quantidade,
                                     String str_CasasDecimais,
                                     String str_ValorUnitario,
                                     String str_TipoDesconto,
                                     String str_ValorDesconto) {
        // Unlike vendeItem, the decimal places arrive as a string and stay in parameter position;
        // all nine values go through callN in parameter order.
        return Dispatch.callN(ocxBematech, a.a(""), new Object[] {new Variant(str_Codigo),
                              new Variant(str_Descricao), new Variant(str_Aliquota), new Variant(str_TipoQuantidade),
                              new Variant(str_Quantidade), new Variant(str_CasasDecimais),
                              new Variant(str_ValorUnitario), new Variant(str_TipoDesconto),
                              new Variant(str_ValorDesconto)}).toInt();
    }

    public int leituraMemoriaFiscalReducao(String p_string01, String p_string02) {
        // Two strings in parameter order.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(p_string01), new Variant(p_string02))
                .toInt();
    }

    public int ImprimeCodigoBarrasMSI(String p_string) {
        // Single string argument, result as int.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(p_string)).toInt();
    }

    /**
     * Text out-value from the MFD native function.
     */
    public String CNPJMFD() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outCNPJ = new BemaString();
                Bematech.CNPJMFD(b_outCNPJ);
                return b_outCNPJ.getBuffer();
            }
        });
    }

    public int ImprimeCodigoBarrasITF(String p_string) {
        // Single string argument, result as int.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(p_string)).toInt();
    }

    public int cancelaImpressaoCheque() {
        // No-argument COM call.
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }

    /**
     * Text out-value from the MFD native function.
     */
    public String grandeTotalUltimaReducaoMFD() {

        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outGT = new BemaString();
                Bematech.GrandeTotalUltimaReducaoMFD(b_outGT);
                return b_outGT.getBuffer();
            }
        });
    }

    public int ImprimeBmpEspecial(String str_IdentificadorBMP,
                                  int i_ModoImpressao,
                                  int i_Esp,
                                  int i_Gen) {
        // Identifier string, then three integers, in parameter order.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str_IdentificadorBMP), new Variant(i_ModoImpressao),
                             new Variant(i_Esp), new Variant(i_Gen)).toInt();
    }

    /**
     * Date and hour joined in that order.
     */
    public String dataHoraReducao() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outData = new BemaString();
                BemaString b_outHora = new BemaString();
                Bematech.DataHoraReducao(b_outData, b_outHora);
                List<Object> l_result = new ArrayList<Object>();
                l_result.add(b_outData.getBuffer());
                l_result.add(b_outHora.getBuffer());
                return listToJs(l_result);
            }
        });
    }

    public int abreComprovanteNaoFiscalVinculado(String str_FormaPgto, String str_Valor, String str_Cupom) {
        // Three strings in parameter order.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str_FormaPgto), new Variant(str_Valor),
                             new Variant(str_Cupom)).toInt();
    }

    /**
     * Three integer out-values returned as decimal text joined in the order ACK, ST1, ST2.
     */
    public String verificaEstadoImpressora() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaInteger b_outACK = new BemaInteger();
                BemaInteger b_outST1 = new BemaInteger();
                BemaInteger b_outST2 = new BemaInteger();
                Bematech.VerificaEstadoImpressora(b_outACK, b_outST1, b_outST2);
                List<Object> l_result = new ArrayList<Object>();
                l_result.add(b_outACK.getNumber());
                l_result.add(b_outST1.getNumber());
                l_result.add(b_outST2.getNumber());
                return listToJs(l_result);
            }
        });
    }

    /**
     * Integer out-value, unboxed on return.
     */
    public int verificaTipoImpressora() {
        return AccessController.doPrivileged(new PrivilegedAction<Integer>() {
            @Override
            public Integer run() {
                BemaInteger b_outTipo = new BemaInteger();
                Bematech.VerificaTipoImpressora(b_outTipo);
                return b_outTipo.getNumber();
            }
        });
    }

    public void fechaPorta() {
        // Void: the COM result is discarded.
        Dispatch.call(ocxBematech, a.a(""));
    }

    /**
     * Text out-value from the MFD native function.
     */
    public String tempoOperacionalMFD() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outHora = new BemaString();
                Bematech.TempoOperacionalMFD(b_outHora);
                return b_outHora.getBuffer();
            }
        });
    }

    public int registrosTipo60() {
        // No-argument COM call.
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }

    /**
     * Non-MFD counterpart of verificaRecebimentoNaoFiscalMFD.
     */
    public String verificaRecebimentoNaoFiscal() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outRecNFis = new BemaString();
                Bematech.VerificaRecebimentoNaoFiscal(b_outRecNFis);
                return b_outRecNFis.getBuffer();
            }
        });
    }

    /**
     * Text out-value from the MFD native function.
     */
    public String numeroSerieMFD() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outNroSerie = new BemaString();
                Bematech.NumeroSerieMFD(b_outNroSerie);
                return b_outNroSerie.getBuffer();
            }
        });
    }

    public int AjustaLarguraPapel(int i_LarguraPapel) {
        // A single integer Variant.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(i_LarguraPapel)).toInt();
    }

    public int programaPresenterRetratil(int i_Valor) {
        // A single integer Variant.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(i_Valor)).toInt();
    }

    /**
     * One text out-value from the native library.
     */
    public String numeroCaixa() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString b_outNumCaixa = new BemaString();
                Bematech.NumeroCaixa(b_outNumCaixa);
                return b_outNumCaixa.getBuffer();
            }
        });
    }

    public int ImprimeCodigoBarrasUPCA(String p_string) {
        // Single string argument, result as int.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(p_string)).toInt();
    }

    public int fechaPortaSerial() {
        // No-argument COM call.
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }

    public int relatorioTipo60Analitico() {
        // No-argument COM call.
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }

    public int executeCommand(String p_cmd) {
        // Empty array, so executeCommand2 calls callN with no arguments.
        return executeCommand2(p_cmd, new Object[] { });
    }

    public int imprimeConfiguracoesImpressora() {
        // No-argument COM call.
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }

    public int suprimento(String str_Valor, String str_Criterio) {
        // Value first, criterion second.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str_Valor), new Variant(str_Criterio))
                .toInt();
    }

    public int programaMoedaPlural(String str_MoedaPlural) {
        // One string argument.
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str_MoedaPlural)).toInt();
    }

}
