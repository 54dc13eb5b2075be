/*
 * Holds the agent's settings as public fields and refreshes them from a properties file whenever
 * that file's modification time changes. getInstance builds one instance that is also a daemon
 * thread. Its run loop calls reload every 5 seconds. reload swaps in a fresh Properties table, and
 * apply then reads every key through getValue, getInt, getLong and getBoolean, falling back to
 * defaults and deriving flags, caps, hash sets and a hook signature. waitForInit blocks until one
 * apply has finished, and getKeyValueInfo pairs current values with those of a fresh default
 * instance.
 */
package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import valvadex.agent.conf.ConfThread;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.conf.ConfigValueUtil;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntSet;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringSet;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

/**
 * Extending Thread lets the singleton act as its own reload worker. Apart from the volatile
 * CONFIG_INITED, the fields are plain: apply writes them under the reload lock, and the query
 * methods read them without locking.
 */
public class Configure extends Thread {
    public static long PCODE;

    /**
     * This is static and has no key in the file, and apply never assigns it.
     */
    public static boolean TCP_SESSION_ALLOWED = false;

    /**
     * Evaluated once, at class load. Changing the system property later has no effect.
     */
    public static final boolean PLAY2_ENABLED = System.getProperty("valvadex.play2", "").startsWith("2.");
    /**
     * Set once when the class is initialised. It selects the bsm.home and bsm.config system
     * properties in getPropertyFile, and at the end of apply it forces a group of features off.
     */
    public static boolean MODE_BSM = AgentModeUtil.isBsmMode();

    /**
     * Volatile because waitForInit polls it from other threads and must see the write made at the
     * end of apply. reload also checks it, so after the first full apply a read error keeps the
     * old settings. Nothing sets it back to false.
     */
    private volatile boolean CONFIG_INITED;

    /**
     * Read and written only inside the synchronized getInstance, so the class lock guards it.
     */
    private static Configure instance = null;

    /**
     * Synchronized, so only one instance and one reload thread are created. It is a daemon thread,
     * so it never holds the JVM open.
     */
    public static final synchronized Configure getInstance() {
        if (instance == null) {
            instance = new Configure();
            // setDaemon has to come before start, because calling it on a running thread throws
            // IllegalThreadStateException.
            instance.setDaemon(true);
            instance.start();
            // This sits inside the null check, so it receives the instance only once per loaded
            // class, after the thread has started.
            ConfThread.valvadex(instance);
        }
        return instance;
    }

    /**
     * These switches are read from keys with the same underscore names, and all default to true.
     * In BSM mode apply forces _enable_asm_async off after reading it.
     */
    public boolean _enable_asm_http = true;
    public boolean _enable_asm_nonhttp = true;
    public boolean _enable_asm_jdbc = true;
    public boolean _enable_asm_method = true;
    public boolean _enable_asm_etc = true;
    public boolean _enable_asm_async = true;
    public boolean _enable_asm_httpc = true;

    public boolean _enable_emb_httpc = true;
    public boolean _enable_emb_tools = true;

    /**
     * In apply, _enable_emb_sigar defaults to whatever sigar_enabled was read as.
     * _enable_boot_file and _enable_emb_tools are forced off in BSM mode.
     */
    public boolean _enable_emb_sigar = true;
    public boolean _enable_boot_scan = true;
    public boolean _enable_boot_file = true;

    /**
     * Set only from the file and never cleared. The apply that first reads it as true turns
     * enabled and every gated flag off. Every later apply returns at its first check, so all
     * fields keep those values.
     */
    public boolean shutdown = false;
    public boolean enabled = true;
    /**
     * Read as a plain trimmed string with an empty default. apply does not check it.
     */
    public String license = "";
    // Activity Setting
    public boolean transaction_enabled = true;
    /**
     * The flags that apply assigns with "enabled &&" can be true only while the master switch is
     * on. Others, such as stat_mtrace_enabled, are read on their own.
     */
    public boolean sql_enabled = true;
    public boolean httpc_enabled = true;
    public boolean profile_enabled = true;
    public boolean circular_profile_enabled = false;
    /**
     * Derived, with no key of its own. apply sets it to 2 when circular_profile_enabled is true
     * and to 1 otherwise.
     */
    public int _profile_collecting_mode = 1;
    public boolean counter_enabled = true;
    public boolean stat_domain_enabled = false;
    /**
     * The max counts are read with no lower or upper bound, so zero or negative values from the
     * file are kept as given.
     */
    public int stat_domain_max_count = 7000;
    public boolean stat_mtrace_enabled = false;
    public int stat_mtrace_max_count = 7000;
    public boolean stat_login_enabled = false;
    public int stat_login_max_count = 7000;
    public boolean stat_referer_enabled = false;
    public int stat_referer_max_count = 7000;
    public int stat_tx_max_count = 5000;
    public int stat_sql_max_count = 5000;
    public int stat_httpc_max_count = 5000;
    public int stat_error_max_count = 1000;
    public int stat_useragent_max_count = 500;
    public boolean stat_enabled = true;
    public boolean stat_ip_enabled = true;
    public boolean realtime_user_enabled = true;
    public boolean active_stack_enabled = true;
    public boolean async_stack_enabled = false;
    /**
     * Both active stack values are read unchecked. In BSM mode active_stack_enabled itself is
     * forced off.
     */
    public int active_stack_count = 100;
    public int active_stack_second = 10;

    /**
     * After apply this holds a multiple of 128. It can be 0 when the file gives a value under 128.
     */
    public int cypher_level = 128;
    public int encrypt_level = 2;

    // Datasource setting
    public boolean _ds_enabled = false;
    public boolean tomcat_ds_enabled = false;
    public boolean weblogic_ds_enabled = false;
    public boolean hikari_pool_enabled = false;
    public boolean dbcp_pool_enabled = true;
    public boolean tomcat_pool_enabled = true;
    public boolean weblogic_pool_enabled = true;
    public boolean jeus_pool_enabled = true;
    public boolean jboss_pool_enabled = true;
    /**
     * A non-empty value alone is enough to turn _ds_enabled on in apply.
     */
    public String custom_pool_classes = "";
    /**
     * Read unchecked, with the same 5000 default in apply.
     */
    public int ds_update_interval = 5000;

    /**
     * apply keeps this a positive multiple of 5000, such as 5000, 10000 or 15000.
     */
    public int _counter_interval = 5000;
    public String object_name = null;
    /**
     * apply replaces this with a new array that is never empty, and getValvadexServerHost walks
     * through it in turn.
     */
    public String[] valvadex_server_host = { "127.0.0.1" };
    /**
     * Read from the dotted key valvadex.server.port, which matches the dotted host key.
     */
    public int valvadex_server_port = 6600;
    public int tcp_so_timeout = 60000;
    public int tcp_connection_timeout = 5000;
    /**
     * 5242880 bytes is 5 × 1024 × 1024, which is 5 MiB.
     */
    public int net_send_max_bytes = 5242880;
    /**
     * apply raises either queue size to 10 when the file gives less. There is no upper cap.
     */
    public int net_send_queue1_size = 256;
    public int net_send_queue2_size = 512;

    public boolean throttle_enabled = false;
    public int throttle_limit = 10000;
    /**
     * Holds HashUtil.hash values of the trimmed URLs rather than the URLs themselves, so a lookup
     * must hash the candidate the same way. getStringHashSet drops any token whose hash is 0.
     */
    public IntSet throttle_target_urls = new IntSet();
    /**
     * The throttle strings are stored as read. The only values apply derives from them are the two
     * _ok flags on the forward targets.
     */
    public String throttle_passing_url = "";
    public String throttle_passing_url_prefix = "";
    public String throttle_blocking_url = "";
    public String throttle_blocking_ip = "";
    public String throttle_rejected_message = "too many request!!";
    public String throttle_rejected_forward = "";
    /**
     * True until the first apply, which keeps it true only when throttle_rejected_forward is
     * non-empty. _throttle_blocked_forward_ok follows the same rule with throttle_blocked_forward.
     */
    public boolean _throttle_rejected_forward_ok = true;
    public String throttle_blocked_message = "request blocked!!";
    public String throttle_blocked_forward = "";
    public boolean _throttle_blocked_forward_ok = true;

    /**
     * The blocking_detect values are read unchecked. blocking_detect_file is a bare name and is
     * not resolved against any directory here.
     */
    public boolean blocking_detect_enabled = false;
    public int blocking_detect_time = 10000;
    public int blocking_detect_count = 500;
    public String blocking_detect_file = "blocking.dat";

    // Profiler Setting
    public boolean profile_http_header_enabled;
    public String profile_http_header_url_prefix = "/";
    public boolean profile_http_parameter_enabled;
    /**
     * Null until the first apply. apply fills it by tokenizing the profile_http_parameter_keys
     * value on commas, and that key is read without a default.
     */
    public String[] profile_http_parameter_keys = null;
    public String profile_http_parameter_url_prefix = "/";
    public boolean profile_connection_open_enabled = true;
    /**
     * apply keeps these ordered as normal <= heavy <= max by lowering the smaller ones. max itself
     * is used as read.
     */
    public int profile_step_normal_count = 1000;
    public int profile_step_heavy_count = 1020;
    public int profile_step_max_count = 1024;
    public int profile_step_heavy_time = 100;
    public int profile_basetime = 500;

    /**
     * Read with getInt using the same 5000 default.
     */
    public int cache_pstmt_size = 5000;
    public boolean profile_sql_param_enabled = false;

    public boolean profile_sql_resource_enabled = false;
    public boolean profile_method_resource_enabled = false;
    public boolean profile_httpc_resource_enabled = false;
    public boolean _profile_prepare_sql = false;
    public boolean profile_dbc_close = false;

    // User
    public boolean trace_user_enabled = true;
    public boolean trace_user_using_ip = true;
    public boolean trace_user_using_jsession = false;
    /**
     * Derived in apply and never read from the file. The initial 3 is the same value apply picks
     * when neither ip nor jsession is chosen.
     */
    public int _trace_user_using_type = 3;

    /**
     * Any non-empty value turns _user_header_ticket_enabled on in apply.
     */
    public String user_header_ticket = "";
    public boolean _user_header_ticket_enabled = false;
    public int trace_user_cookie_limit = 2048;

    // Transaction Setting
    public boolean trace_auto_transaction_enabled = false;
    public boolean trace_auto_transaction_backstack_enabled = true;
    public boolean trace_background_socket_enabled = true;
    /**
     * Derived in apply. It is true when either of the two transaction name keys below is
     * non-empty.
     */
    public boolean _has_transaction_name_key = false;
    public String trace_transaction_name_header_key;
    public String trace_transaction_name_key;

    /**
     * Both call stack depths are read unchecked, with 50 as the default for each.
     */
    public int trace_error_callstack_depth = 50;
    public int trace_active_callstack_depth = 50;

    /**
     * Both times are read with getLong. apply does not check that the yellow time is below the red
     * time.
     */
    public long trace_active_transaction_yellow_time = 3000;
    public long trace_active_transaction_red_time = 8000;

    public String trace_http_client_ip_header_key = "";
    /**
     * Derived in apply and has no key of its own. It is true when trace_sql_wrapper_enabled is
     * true or the trace_dbc_leak_enabled key reads true.
     */
    public boolean trace_dbc_wrap_enabled = false;
    public boolean trace_dbc_leak_fullstack_enabled = false;
    public boolean debug_dbc_stack_enabled = false;
    public boolean trace_sql_wrapper_enabled = false;
    /**
     * apply keeps this in the range 0 to 100.
     */
    public int mtrace_rate = 0;
    /**
     * The three header names are read from mtrace_caller_key, mtrace_callee_key and
     * mtrace_info_key, which lack the field names' leading underscore.
     */
    public String _trace_mtrace_caller_key = "x-wtap-mst";
    public String _trace_mtrace_callee_key = "x-wtap-tx";
    public String _trace_mtrace_info_key = "x-wtap-inf";
    public int mtrace_send_url_length = 80;
    public String mtrace_spec = "";
    /**
     * The normalize URL lists are kept as raw strings. This class does not parse them.
     */
    public String trace_httpc_normalize_urls = "";
    public boolean trace_httpc_normalize_enabled = true;
    public boolean trace_httpc_trim_enabled = false;

    public String trace_normalize_urls = "";
    public boolean trace_normalize_enabled = true;
    public boolean trace_auto_normalize_enabled = true;
    public boolean trace_adhoc_normalize_enabled = true;
    public boolean trace_sql_normalize_enabled = true;
    public boolean debug_normalize_enabled = false;
    public boolean trace_component_enabled = true;

    /**
     * Holds hashes built by toHashSet from the comma list, so a lookup must use HashUtil.hash of
     * the same trimmed text.
     */
    public IntSet trace_ignore_url_set = new IntSet();
    /**
     * After apply this is true exactly when trace_ignore_url_prefix is non-empty.
     */
    public boolean _is_trace_ignore_url_prefix = false;
    public String trace_ignore_url_prefix = null;

    public boolean profile_custom_leak_enabled = true;

    /**
     * setStaticContents splits this on commas and trims each piece. That gives nine entries: js,
     * htm, html, gif, png, jpg, css, swf and ico.
     */
    private static final String DEFAULT_WEB_STATIC_CONTENT_EXTENSIONS = "js, htm, html, gif, png, jpg, css, swf, ico";
    public String web_static_content_extensions = DEFAULT_WEB_STATIC_CONTENT_EXTENSIONS;

    // Error setting
    public int profile_error_jdbc_fetch_max = 10000;
    public int profile_error_sql_time_max = 30000;
    public int profile_error_httpc_time_max = 10000;

    // Logging setting
    public boolean log_datasource_lookup_enabled = true;
    /**
     * log_rotation_enabled and log_keep_days are read unchecked.
     */
    public boolean log_rotation_enabled = true;
    public int log_keep_days = 7;
    /**
     * apply replaces this with a set from getStringSet, which returns a set and not null.
     * isIgnoreLog can therefore call contains directly.
     */
    private StringLinkedSet log_ignore_set = new StringLinkedSet();

    // hook setting
    private int hook_signature;
    public String hook_connection_open_patterns = "";
    public String hook_method_supers = "";
    public String hook_method_interfaces = "";
    public String hook_method_patterns = "";

    /**
     * The default ignored prefixes. apply strips whitespace from this and splits it on commas into
     * _hook_method_ignore_prefix.
     */
    public String hook_method_ignore_prefixes = "get,set";
    public String hook_method_ignore_classes = "";
    /**
     * Rebuilt on each apply from hook_method_ignore_classes, with dots turned into slashes.
     */
    private StringSet _hook_method_ignore_classes = new StringSet();

    /**
     * apply reads these with the same defaults as their initializers, so private is the only
     * method access level that is off by default.
     */
    public boolean hook_method_access_public_enabled = true;
    public boolean hook_method_access_private_enabled = false;
    public boolean hook_method_access_protected_enabled = true;
    public boolean hook_method_access_none_enabled = true;

    public String hook_service_patterns = "";
    public String hook_service_supers = "";
    public String hook_service_interfaces = "";

    public String hook_custom_open_patterns = "";
    public String hook_custom_close_patterns = "";

    /**
     * All four service access flags default to true, unlike the method flags, where private is
     * off.
     */
    public boolean hook_service_access_public_enabled = true;
    public boolean hook_service_access_private_enabled = true;
    public boolean hook_service_access_protected_enabled = true;
    public boolean hook_service_access_none_enabled = true;

    /**
     * Filled from the key with the same spelling, hook_serivce_ignore_methods.
     */
    public StringLinkedSet hook_serivce_ignore_methods = new StringLinkedSet();

    public String hook_method_stat_supers = "";
    public String hook_method_stat_interfaces = "";
    public String hook_method_stat_patterns = "";

    public String hook_httpservlet_classes = "";
    public String hook_httpc_patterns = "";

    public String hook_jdbc_con_classes = "";
    public String hook_jdbc_cstmt_classes = "";
    public String hook_jdbc_pstmt_classes = "";
    public String hook_jdbc_stmt_classes = "";
    public String hook_jdbc_rs_classes = "";

    public String hook_jdbc_wrapping_driver_patterns = "";
    public String hook_jsp_patterns = "";
    public String hook_trace_helper_patterns = "";
    public String hook_trace_helper_end_patterns = "";
    public String hook_trace_helper_start_patterns = "";

    public String hook_args_patterns = "";
    public String hook_return_patterns = "";
    public String hook_constructor_patterns = "";

    /**
     * These internal switches use their field names as keys. _hook_socket_enabled and
     * _hook_file_enabled are forced off in BSM mode.
     */
    public boolean _hook_serivce_enabled = true;
    public boolean _hook_dbsql_enabled = true;
    public boolean _hook_dbopen_enabled = true;
    public boolean _hook_dbconn_enabled = true;
    public boolean _hook_methods_enabled = true;
    public boolean _hook_socket_enabled = true;
    public boolean _hook_file_enabled = true;

    public String hook_direct_patch_classes = "";

    /**
     * setStaticContents replaces this set as a whole and never edits it in place.
     */
    private Set<String> static_contents = new HashSet<String>();

    /**
     * Split from hook_method_ignore_prefixes. Its length is stored beside it, so
     * isIgnoreMethodPrefix can loop without a null check.
     */
    private String[] _hook_method_ignore_prefix = null;
    private int _hook_method_ignore_prefix_len = 0;

    /**
     * The thread_dump values are read unchecked, and thread_dump_cpu defaults to -1.
     */
    public boolean thread_dump_enabled = true;
    /**
     * One hour in milliseconds (3,600,000).
     */
    public long thread_dump_interval = 1 * 60 * 60 * 1000;

    public int thread_dump_cpu = -1;
    public int thread_dump_actx = 300;

    /**
     * apply raises debug_cpu_interval to at least 1000. debug_cpu_trigger keeps its previous value
     * when its key is missing.
     */
    public boolean debug_cpu_enabled = false;
    public boolean debug_cpu_boot_start = false;
    public int debug_cpu_interval = 10000;
    public int debug_cpu_trigger = 0;
    public int debug_cpu_dump_count = 10;
    public int debug_cpu_dump_thread_count = 5;

    public int boot_redefine_size = 100;

    public boolean counter_procfd_enabled = false;
    public boolean counter_netstat_enabled = false;

    /**
     * Five minutes in milliseconds (300,000).
     */
    public long realtime_user_thinktime_max = 5 * 60 * 1000;
    /**
     * Hashes of the raw profile_position strings. apply computes each one only when the matching
     * array is non-empty, so with no setting they stay 0.
     */
    public int _profile_position_sql_hash = 0;
    public int _profile_position_httpc_hash = 0;
    public int _profile_position_method_hash = 0;
    public String[] profile_position_sql = new String[0];
    public String[] profile_position_httpc = new String[0];
    public String[] profile_position_method = new String[0];
    /**
     * Read unchecked, with 50 as the default.
     */
    public int profile_position_depth = 50;

    /**
     * 1 * 60 * 60 * 1000 is 3,600,000, one hour in milliseconds. apply uses the same default.
     */
    public long time_sync_interval_ms = 1 * 60 * 60 * 1000;
    public boolean detect_deadlock_enabled = false;

    public int text_reset = 0;
    /**
     * 20 * 1000 is 20,000. apply raises anything below 3000 to 3000.
     */
    public int plugin_reload_interval = 20 * 1000;
    public boolean plugin_access_jarfiles = false;

    public boolean auto_oname_enabled = false;
    public String auto_oname_prefix = "agent";
    public int auto_oname_reset = 0;
    public int valvadex_name_reset = 0;

    public boolean sigar_enabled = true;
    /**
     * Derived and has no key of its own. It is true when hook_future_classes is non-empty or
     * hook_future_prefix has entries.
     */
    public boolean _hook_future = false;
    public String hook_future_classes = "";
    /**
     * Holds slash-form prefixes after apply, so "a.b" becomes "a/b".
     */
    public String[] hook_future_prefix = new String[0];

    /**
     * Derived in the same way as _hook_future, from hook_runnable_classes and
     * hook_runnable_prefix.
     */
    public boolean _hook_runnable = false;
    public String hook_runnable_classes = "";
    public String[] hook_runnable_prefix = new String[0];

    public boolean error_snap_enabled = true;

    /**
     * async_thread_prefix keeps the raw string. async_thread_prefix_set holds the comma-split,
     * trimmed entries of the same key.
     */
    public String async_thread_prefix = "";
    public String[] async_thread_prefix_set = new String[0];
    /**
     * When the key is missing, apply fills this with the single entry "park".
     */
    public StringLinkedSet async_thread_ignore_method = new StringLinkedSet();

    /**
     * This is "./logs" when valvadex.home is unset. apply recomputes it the same way when log_root
     * is missing.
     */
    public String log_root = System.getProperty("valvadex.home", ".") + "/logs";
    public String log_name = "agent";

    public boolean profile_update_count = false;
    public boolean attach_pstmt_enabled = true;
    public boolean watchlog_enabled = false;
    public long watchlog_check_interval = 2000;
    public int watchlog_read_count = 8;
    /**
     * 1024 * 128 is 131,072.
     */
    public int watchlog_buffer_size = 1024 * 128;
    public boolean debug_event_enabled = false;
    public boolean gclog_enabled = false;
    public long gclog_check_interval = 2000;
    /**
     * Stays null when its key is missing, because apply passes null as the default.
     */
    public String gclog_file = null;
    public String gclog_word = "Full GC";
    /**
     * The recursive event interval below is 30 * 1000, which is 30,000.
     */
    public int recursive_max = 1000000;
    public long recursive_event_interval = 30 * 1000;
    public boolean reject_event_enabled = false;
    public long reject_event_interval = 30 * 1000;
    public long httpc_event_interval = 30 * 1000;
    public boolean httpc_event_enabled = false;
    /**
     * The duration is 30,000 and the interval 300,000, which is five minutes. apply reads the
     * percent and the duration with getInt and widens them to long.
     */
    public long heap_event_percent = 90;
    public long heap_event_duration = 30 * 1000;
    public long heap_event_interval = 5 * 60 * 1000;
    public boolean heap_event_enabled = false;
    /**
     * The three event action fields start as null but become "" after apply when their keys are
     * missing.
     */
    public String heap_event_action = null;
    public long cpu_event_percent = 90;
    public long cpu_event_duration = 10 * 1000;
    public long cpu_event_interval = 5 * 60 * 1000;
    public boolean cpu_event_enabled = false;
    public String cpu_event_action = null;
    public long disk_event_percent = 90;
    /**
     * 60 * 60 * 1000 is 3,600,000.
     */
    public long disk_event_interval = 60 * 60 * 1000;
    public boolean disk_event_enabled = false;
    public String disk_event_action = null;
    public boolean exception_enabled = false;
    public boolean trace_referer_enabled = false;
    public boolean dbc_dup_event_enabled = false;
    public boolean dbc_dup_event_fullstack_enabled = false;
    public boolean profile_from_stack_enabled = false;
    public boolean trace_thread_start_enabled = false;
    public String trace_user_cookie_domain = "";
    public boolean _has_user_domain = false;

    public boolean trace_malloc_endpoint_enabled = false;
    public boolean trace_malloc_step_enabled = false;

    public int profile_sql_param_length = 40;
    public boolean sql_param_sample_enabled = false;
    public String profile_sql_param_encoding = "";
    /**
     * Derived in apply. It is true when profile_sql_param_encoding is non-empty.
     */
    public boolean _has_sql_param_encoding = false;

    /**
     * Rebuilt by getStringSet on each apply, and empty by default.
     */
    public StringLinkedSet dbpool_ignore_method = new StringLinkedSet();

    public boolean tictoc_enabled = false;
    /**
     * apply raises tictoc_interval to at least 1000.
     */
    public int tictoc_interval = 1000;
    public boolean tictoc_cpu_enabled = false;
    public int tictoc_cpu_percent = 90;
    /**
     * 60 * 1000 is 60,000. apply reads both silent periods with getInt.
     */
    public long tictoc_cpu_silent = 60 * 1000;
    public String tictoc_cpu_action = null;
    public boolean tictoc_actx_enabled = false;
    public int tictoc_actx_count = 100;
    public long tictoc_actx_silent = 60 * 1000;
    public String tictoc_actx_action = null;

    /**
     * Holds String.hashCode values of the raw ignore_exceptions tokens, built by
     * getStringHashCodeSet. _enable_nomatter_exceptions tells whether it has any entries.
     */
    public IntSet nomatter_exceptions = new IntSet();
    public boolean _enable_nomatter_exceptions = false;

    /**
     * Defaults to 0, and apply reads it unchecked.
     */
    public int stacklog_socket_port = 0;

    /**
     * A JMX ObjectName pattern. The trailing ",*" lets it match names that carry further key
     * properties. The two fields after it hold attribute names.
     */
    public String jmx_threadpool_objectname = "Catalina:type=Executor,*";
    public String jmx_threadpool_atter_activecount = "activeCount";
    public String jmx_threadpool_atter_queuesize = "queueSize";

    public boolean stat_tx2sql_enabled = false;
    public boolean stat_tx2httpc_enabled = false;
    public boolean active_stack_prefx_enabled = false;
    /**
     * Defaults to 0, and apply reads it unchecked.
     */
    public int auto_thread_kill_elapsed = 0;

    /**
     * 3,600,000 ms, which is one hour. apply uses the same default.
     */
    public long play2_max_active_time = 1 * 60 * 60 * 1000;
    public boolean heapdump_enabled = false;

    /**
     * Package-private and starts no thread. getKeyValueInfo can therefore build a throwaway
     * instance just to read the declared defaults. The shared, running instance comes from
     * getInstance.
     */
    Configure() {

    }

    /**
     * -1 differs from the 0 that lastModified reports for a missing file. The first reload
     * therefore always applies, even when there is no file.
     */
    private long last_load_time = -1;
    /**
     * Public and replaced as a whole by reload. getValue and the other readers look keys up in
     * whichever table it holds at the time of the call.
     */
    public Properties property = new Properties();
    private boolean running = true;

    /**
     * Each pass sleeps before reloading, so this loop alone gives the first apply about 5 s after
     * start. Errors are swallowed so later reloads still happen.
     */
    public void run() {
        while (running) {
            ThreadUtil.sleep(5000);
            try {
                reload();
            } catch (Throwable th) {
            }
        }
    }

    /**
     * getPropertyFile caches propFile together with home. Both are recomputed until home stops
     * being ".".
     */
    File propFile = null;
    String home = ".";

    /**
     * The path is fixed once home resolves to something other than "." Until then the system
     * properties are read again on every call. BSM mode uses bsm.home and bsm.config instead of
     * the valvadex ones.
     */
    public File getPropertyFile() {
        if (propFile == null || ".".equals(home)) {

            if (MODE_BSM) {
                home = System.getProperty("bsm.home", ".");
                String s = System.getProperty("bsm.config", "bsm.conf");
                // Only the file name is trimmed. The home path is used as given.
                propFile = new File(home, s.trim());
            } else {
                home = System.getProperty("valvadex.home", ".");
                String s = System.getProperty("valvadex.config", "valvadex.conf");
                propFile = new File(home, s.trim());
            }
        }
        return propFile;
    }

    /**
     * Synchronized so the reload thread and any direct caller cannot interleave the timestamp
     * check, the table swap and apply. Returns true only when a new table was applied.
     */
    public synchronized boolean reload() {
        File file = getPropertyFile();
        // lastModified is 0 for a missing file. The first call (last_load_time -1) therefore
        // applies all defaults, and later calls return false until the file appears or its
        // timestamp changes.
        if (file.lastModified() == last_load_time)
            return false;
        last_load_time = file.lastModified();
        Properties temp = new Properties();
        // An unreadable or deleted file leaves temp empty, so apply puts most fields back to their
        // defaults. For example, deleting the file changes lastModified to 0, the check above
        // passes, and the defaults apply.
        if (file.canRead()) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                // On a read error the trace is printed and the settings already applied stay; only
                // the first load still applies whatever temp holds, so that init completes.
                temp.load(in);
            } catch (Exception e) {
                e.printStackTrace();
                if (CONFIG_INITED)
                    return false;
            } finally {
                FileUtil.close(in);
            }
        }
        // The whole table is swapped in one assignment, so the get* helpers read either the old or
        // the new table, never a mix.
        property = ConfigValueUtil.replaceSysProp(temp);
        // apply runs under this method's lock after property is replaced, so every get call inside
        // it reads the new table.
        apply();
        // Runs only after apply has finished, so anything it consults sees the new field values.
        ConfObserver.run();
        return true;
    }

    private void apply() {
        // Once a reload has set shutdown, every later apply returns here, so no field changes
        // again until the process restarts.
        if (shutdown) {
            return;
        }
        // Read after the early return, so a file that sets shutdown=true is acted on once, in this
        // apply.
        shutdown = getBoolean("shutdown", false);
        // The master switch. shutdown forces it off, and when "enabled" is absent the key
        // "valvadex.enabled" is used instead.
        enabled = !shutdown && getBoolean("enabled", getBoolean("valvadex.enabled", true));
        license = getValue("license", "");

        // The flags assigned with "enabled &&" are forced off whenever the master switch is off.
        transaction_enabled = enabled && getBoolean("transaction_enabled", true);
        sql_enabled = enabled && getBoolean("sql_enabled", true);
        httpc_enabled = enabled && getBoolean("httpc_enabled", true);

        profile_enabled = enabled && getBoolean("profile_enabled", true);

        counter_enabled = enabled && getBoolean("counter_enabled", true);

        stat_domain_enabled = enabled && getBoolean("stat_domain_enabled", false);
        stat_domain_max_count = getInt("stat_domain_max_count", 7000);

        // From here the stat flags are read without the enabled gate, so they can be true while
        // enabled is false.
        stat_mtrace_enabled = getBoolean("stat_mtrace_enabled", false);
        stat_mtrace_max_count = getInt("stat_mtrace_max_count", 7000);

        stat_login_enabled = getBoolean("stat_login_enabled", false);
        stat_login_max_count = getInt("stat_login_max_count", 7000);

        stat_referer_enabled = getBoolean("stat_referer_enabled", false);
        stat_referer_max_count = getInt("stat_referer_max_count", 7000);

        stat_tx_max_count = getInt("stat_tx_max_count", 5000);
        stat_sql_max_count = getInt("stat_sql_max_count", 5000);
        stat_httpc_max_count = getInt("stat_httpc_max_count", 5000);
        stat_error_max_count = getInt("stat_error_max_count", 1000);
        stat_useragent_max_count = getInt("stat_useragent_max_count", 500);

        stat_enabled = enabled && getBoolean("stat_enabled", true);
        stat_ip_enabled = enabled && getBoolean("stat_ip_enabled", true);

        realtime_user_enabled = enabled && getBoolean("realtime_user_enabled", true);
        // Not gated by enabled, so active stacks stay as configured when the master switch is off,
        // except in BSM mode.
        active_stack_enabled = getBoolean("active_stack_enabled", true);
        async_stack_enabled = getBoolean("async_stack_enabled", false);
        active_stack_second = getInt("active_stack_second", 10);
        active_stack_count = getInt("active_stack_count", 100);

        cypher_level = getInt("cypher_level", 128);
        // This rounds down to a multiple of 128. Examples: 200 gives 128, 300 gives 256, and
        // anything below 128 gives 0.
        cypher_level = (cypher_level / 128) * 128;

        // Read unchecked.
        ds_update_interval = getInt("ds_update_interval", 5000);
        // The two datasource flags are read here, but the pool checks a few lines below may clear
        // them.
        tomcat_ds_enabled = getBoolean("tomcat_ds_enabled", false);
        weblogic_ds_enabled = getBoolean("weblogic_ds_enabled", false);
        hikari_pool_enabled = getBoolean("hikari_pool_enabled", false);
        tomcat_pool_enabled = getBoolean("tomcat_pool_enabled", true);
        dbcp_pool_enabled = getBoolean("dbcp_pool_enabled", true);

        weblogic_pool_enabled = getBoolean("weblogic_pool_enabled", true);
        jeus_pool_enabled = getBoolean("jeus_pool_enabled", true);
        jboss_pool_enabled = getBoolean("jboss_pool_enabled", true);
        custom_pool_classes = getValue("custom_pool_classes", "");

        // This is computed from the flags as read, before the clearing just below, so turning off
        // weblogic_ds_enabled or tomcat_ds_enabled there does not change it.
        _ds_enabled = tomcat_ds_enabled ||
                weblogic_ds_enabled ||
                weblogic_pool_enabled ||
                dbcp_pool_enabled ||
                hikari_pool_enabled ||
                tomcat_pool_enabled ||
                jeus_pool_enabled ||
                custom_pool_classes.length() > 0;

        // A dbcp or hikari pool flag turns off both datasource variants, and the weblogic pool
        // flag turns off the weblogic datasource.
        if (dbcp_pool_enabled || hikari_pool_enabled) {
            weblogic_ds_enabled = false;
            tomcat_ds_enabled = false;
        }

        if (weblogic_pool_enabled) {
            weblogic_ds_enabled = false;
        }

        // If either name key is non-empty, _has_transaction_name_key turns on below.
        trace_transaction_name_header_key = getValue("trace_transaction_name_header_key", null);
        trace_transaction_name_key = getValue("trace_transaction_name_key");

        _has_transaction_name_key = StringUtil.isNotEmpty(trace_transaction_name_header_key)
                || StringUtil.isNotEmpty(trace_transaction_name_key);

        // Read here and parsed later by setStaticContents. The extension set changes only when
        // that call runs.
        web_static_content_extensions = getValue("web_static_content_extensions",
                DEFAULT_WEB_STATIC_CONTENT_EXTENSIONS);

        trace_auto_transaction_enabled = getBoolean("trace_auto_transaction_enabled", false);
        trace_auto_transaction_backstack_enabled = getBoolean("trace_auto_transaction_backstack_enabled", true);
        trace_background_socket_enabled = getBoolean("trace_background_socket_enabled", true);

        trace_error_callstack_depth = getInt("trace_error_callstack_depth", 50);
        trace_active_callstack_depth = getInt("trace_active_callstack_depth", 50);

        trace_active_transaction_yellow_time = getLong("trace_active_transaction_yellow_time", 3000l);
        trace_active_transaction_red_time = getLong("trace_active_transaction_red_time", 8000l);

        trace_sql_wrapper_enabled = getBoolean("trace_sql_wrapper_enabled", false);
        // For example, trace_sql_wrapper_enabled=false with trace_dbc_leak_enabled=true still
        // turns wrapping on.
        trace_dbc_wrap_enabled = trace_sql_wrapper_enabled || getBoolean("trace_dbc_leak_enabled", false);

        trace_dbc_leak_fullstack_enabled = getBoolean("trace_dbc_leak_fullstack_enabled", false);
        debug_dbc_stack_enabled = getBoolean("debug_dbc_stack_enabled", false);

        // Clamped to 0..100. Example: 150 gives 100, -5 gives 0.
        mtrace_rate = getInt("mtrace_rate", 0);
        if (mtrace_rate > 100) {
            mtrace_rate = 100;
        } else if (mtrace_rate < 0) {
            mtrace_rate = 0;
        }

        // When the keys are missing, the header names default to the same x-wtap values as the
        // field initializers.
        _trace_mtrace_caller_key = getValue("mtrace_caller_key", "x-wtap-mst");
        _trace_mtrace_callee_key = getValue("mtrace_callee_key", "x-wtap-tx");
        _trace_mtrace_info_key = getValue("mtrace_info_key", "x-wtap-inf");

        mtrace_send_url_length = getInt("mtrace_send_url_length", 80);
        mtrace_spec = getValue("mtrace_spec", "");

        trace_httpc_normalize_urls = getValue("trace_httpc_normalize_urls", "");
        trace_httpc_trim_enabled = getBoolean("trace_httpc_trim_enabled", false);
        trace_httpc_normalize_enabled = getBoolean("trace_httpc_normalize_enabled", true);

        trace_normalize_urls = getValue("trace_normalize_urls", "");
        trace_normalize_enabled = getBoolean("trace_normalize_enabled", true);

        // The default is off when the valvadex.play2 system property starts with "2." (e.g. "2.6").
        trace_auto_normalize_enabled = getBoolean("trace_auto_normalize_enabled", !PLAY2_ENABLED);
        trace_sql_normalize_enabled = getBoolean("trace_sql_normalize_enabled", true);
        trace_adhoc_normalize_enabled = getBoolean("trace_adhoc_normalize_enabled", true);

        debug_normalize_enabled = getBoolean("debug_normalize_enabled", false);
        trace_component_enabled = getBoolean("trace_component_enabled", true);

        // toHashSet skips empty tokens, so "a,,b" gives two hashes.
        trace_ignore_url_set = toHashSet("trace_ignore_url_set", "");

        // The empty default makes the flag below false when the key is missing.
        trace_ignore_url_prefix = getValue("trace_ignore_url_prefix", "");
        _is_trace_ignore_url_prefix = StringUtil.isNotEmpty(trace_ignore_url_prefix);

        // A null default yields an empty set, so isIgnoreLog is false for every id until the key
        // is set.
        log_ignore_set = getStringSet("log_ignore_set", null, ",");

        object_name = getValue("object_name");
        // Each of '/', ':' and ',' separates entries, so "a:b,c" yields three hosts. An empty
        // result falls back to 127.0.0.1.
        StringLinkedSet set = getStringSet("valvadex.server.host", "127.0.0.1", "/:,");
        if (set == null || set.size() == 0) {
            valvadex_server_host = new String[]{"127.0.0.1"};
        } else {
            valvadex_server_host = set.getArray();
        }
        // Defaults to 6600 and is read unchecked.
        valvadex_server_port = getInt("valvadex.server.port", 6600);
        tcp_connection_timeout = getInt("tcp_connection_timeout", 3000);
        tcp_so_timeout = getInt("tcp_so_timeout", 60000);
        // Defaults to 3,600,000 ms, which is one hour.
        time_sync_interval_ms = getLong("time_sync_interval_ms", 60 * 60 * 1000);
        net_send_max_bytes = getInt("net_send_max_bytes", 5242880);
        net_send_queue1_size = getInt("net_send_queue1_size", 256);
        net_send_queue2_size = getInt("net_send_queue2_size", 512);

        // Both send queues are floored at 10 entries.
        if (net_send_queue1_size < 10)
            net_send_queue1_size = 10;
        if (net_send_queue2_size < 10)
            net_send_queue2_size = 10;

        hook_connection_open_patterns = getValue("hook_connection_open_patterns", "");
        log_datasource_lookup_enabled = getBoolean("log_datasource_lookup_enabled", true);

        throttle_enabled = getBoolean("throttle_enabled", false);
        throttle_blocking_url = getValue("throttle_blocking_url", "");
        throttle_blocking_ip = getValue("throttle_blocking_ip", "");
        throttle_limit = getInt("throttle_limit", 10000);
        // A new set is built on each apply, so URLs removed from the file stop matching after the
        // next reload.
        throttle_target_urls = getStringHashSet("throttle_target_urls", "", ",");
        throttle_passing_url = getValue("throttle_passing_url", "");
        throttle_passing_url_prefix = getValue("throttle_passing_url_prefix", "");
        throttle_rejected_message = getValue("throttle_rejected_message", "too many request!!");
        throttle_rejected_forward = getValue("throttle_rejected_forward", "");
        // The forward flags are true only when a forward target is given.
        _throttle_rejected_forward_ok = StringUtil.isNotEmpty(throttle_rejected_forward);
        throttle_blocked_message = getValue("throttle_blocked_message", "request blocked!!");
        throttle_blocked_forward = getValue("throttle_blocked_forward", "");
        _throttle_blocked_forward_ok = StringUtil.isNotEmpty(throttle_blocked_forward);

        blocking_detect_enabled = getBoolean("blocking_detect_enabled", false);
        blocking_detect_time = getInt("blocking_detect_time", 10000);
        blocking_detect_count = getInt("blocking_detect_count", 500);
        blocking_detect_file = getValue("blocking_detect_file", "blocking.dat");

        profile_http_header_enabled = getBoolean("profile_http_header_enabled", false);
        profile_http_parameter_enabled = getBoolean("profile_http_parameter_enabled", false);
        // The key has no default here, so the result depends on how the tokenizer handles a
        // missing value.
        profile_http_parameter_keys = StringUtil.tokenizer(getValue("profile_http_parameter_keys"), ",");
        profile_http_parameter_url_prefix = getValue("profile_http_parameter_url_prefix", "/");
        profile_http_header_url_prefix = getValue("profile_http_header_url_prefix", "/");
        profile_connection_open_enabled = getBoolean("profile_connection_open_enabled", true);

        profile_sql_param_enabled = getBoolean("profile_sql_param_enabled", false);
        sql_param_sample_enabled = getBoolean("sql_param_sample_enabled", false);
        profile_sql_resource_enabled = getBoolean("profile_sql_resource_enabled", false);
        profile_method_resource_enabled = getBoolean("profile_method_resource_enabled", false);
        profile_httpc_resource_enabled = getBoolean("profile_httpc_resource_enabled", false);
        profile_custom_leak_enabled = getBoolean("profile_custom_leak_enabled", true);

        hook_method_supers = getValue("hook_method_supers", "");
        hook_method_interfaces = getValue("hook_method_interfaces", "");
        hook_method_patterns = getValue("hook_method_patterns", "");
        hook_method_access_public_enabled = getBoolean("hook_method_access_public_enabled", true);
        hook_method_access_protected_enabled = getBoolean("hook_method_access_protected_enabled", true);
        hook_method_access_private_enabled = getBoolean("hook_method_access_private_enabled", false);
        hook_method_access_none_enabled = getBoolean("hook_method_access_none_enabled", true);

        // Whitespace is stripped before splitting, so "get, set" works. A null split leaves the
        // prefix count at 0, which turns off prefix matching.
        hook_method_ignore_prefixes = StringUtil.removeWhitespace(getValue("hook_method_ignore_prefixes", "get,set"));
        _hook_method_ignore_prefix = StringUtil.split(hook_method_ignore_prefixes, ",");
        _hook_method_ignore_prefix_len = _hook_method_ignore_prefix == null ? 0 : _hook_method_ignore_prefix.length;

        hook_method_ignore_classes = StringUtil
                .trimEmpty(StringUtil.removeWhitespace(getValue("hook_method_ignore_classes", "")));
        // Dots become slashes, so the set holds JVM internal names such as "a/b/C".
        // isIgnoreMethodClass must be given names in that form.
        _hook_method_ignore_classes = new StringSet(
                StringUtil.tokenizer(hook_method_ignore_classes.replace('.', '/'), ","));

        hook_method_stat_supers = getValue("hook_method_stat_supers", "");
        hook_method_stat_interfaces = getValue("hook_method_stat_interfaces", "");
        hook_method_stat_patterns = getValue("hook_method_stat_patterns", "");

        hook_service_patterns = getValue("hook_service_patterns", "");
        hook_service_supers = getValue("hook_service_supers", "");
        hook_service_interfaces = getValue("hook_service_interfaces", "");

        hook_service_access_public_enabled = getBoolean("hook_service_access_public_enabled", true);
        hook_service_access_protected_enabled = getBoolean("hook_service_access_protected_enabled", true);
        hook_service_access_private_enabled = getBoolean("hook_service_access_private_enabled", true);
        hook_service_access_none_enabled = getBoolean("hook_service_access_none_enabled", true);

        // getStringSet trims the tokens and drops blanks, as it does for every list it builds.
        hook_serivce_ignore_methods = getStringSet("hook_serivce_ignore_methods", "", ",");

        hook_custom_open_patterns = getValue("hook_custom_open_patterns", "");
        hook_custom_close_patterns = getValue("hook_custom_close_patterns", "");

        hook_httpservlet_classes = getValue("hook_httpservlet_classes", "");
        hook_httpc_patterns = getValue("hook_httpc_patterns", "");

        hook_jdbc_con_classes = getValue("hook_jdbc_con_classes", "");
        hook_jdbc_cstmt_classes = getValue("hook_jdbc_cstmt_classes", "");
        hook_jdbc_pstmt_classes = getValue("hook_jdbc_pstmt_classes", "");
        hook_jdbc_stmt_classes = getValue("hook_jdbc_stmt_classes", "");

        hook_jdbc_rs_classes = getValue("hook_jdbc_rs_classes", "");
        hook_jdbc_wrapping_driver_patterns = getValue("hook_jdbc_wrapping_driver_patterns", "");
        hook_jsp_patterns = getValue("hook_jsp_patterns", "");
        hook_trace_helper_patterns = getValue("hook_trace_helper_patterns", "");
        hook_trace_helper_start_patterns = getValue("hook_trace_helper_start_patterns", "");
        hook_trace_helper_end_patterns = getValue("hook_trace_helper_end_patterns", "");

        hook_args_patterns = getValue("hook_args_patterns", "");
        hook_return_patterns = getValue("hook_return_patterns", "");
        hook_constructor_patterns = getValue("hook_constructor_patterns", "");

        // The counts are read first and clamped just below.
        profile_step_normal_count = getInt("profile_step_normal_count", 1000);
        profile_step_heavy_count = getInt("profile_step_heavy_count", 1020);
        profile_step_max_count = getInt("profile_step_max_count", 1024);
        profile_step_heavy_time = getInt("profile_step_heavy_time", 100);

        // The order matters. Capping heavy at max first and then normal at heavy keeps normal <=
        // heavy <= max. Example: normal 2000, heavy 1500, max 1024 gives heavy 1024, then normal
        // 1024. Reversed, normal would stay at 1500.
        if (profile_step_heavy_count > profile_step_max_count) {
            profile_step_heavy_count = profile_step_max_count;
        }

        if (profile_step_normal_count > profile_step_heavy_count) {
            profile_step_normal_count = profile_step_heavy_count;
        }

        // Read unchecked, with 500 as the default.
        profile_basetime = getInt("profile_basetime", 500);
        trace_http_client_ip_header_key = getValue("trace_http_client_ip_header_key", "");

        trace_user_enabled = getBoolean("trace_user_enabled", true);
        trace_user_using_ip = getBoolean("trace_user_using_ip", true);
        trace_user_using_jsession = getBoolean("trace_user_using_jsession", false);

        // Only one mode is kept, and ip wins over jsession: 0 means tracing is off, 1 ip, 2
        // jsession, 3 neither key chosen.
        if (!trace_user_enabled) {
            _trace_user_using_type = 0;
        } else if (trace_user_using_ip) {
            _trace_user_using_type = 1;
        } else if (trace_user_using_jsession) {
            _trace_user_using_type = 2;
        } else {
            _trace_user_using_type = 3;
        }

        // A non-empty header name turns on the ticket flag on the next line.
        user_header_ticket = getValue("user_header_ticket", "");
        _user_header_ticket_enabled = StringUtil.isNotEmpty(user_header_ticket);
        trace_user_cookie_limit = getInt("trace_user_cookie_limit", 2048);

        profile_error_jdbc_fetch_max = getInt("profile_error_jdbc_fetch_max", 10000);
        profile_error_sql_time_max = getInt("profile_error_sql_time_max", 30000);
        profile_error_httpc_time_max = getInt("profile_error_httpc_time_max", 10000);

        hook_direct_patch_classes = getValue("hook_direct_patch_classes", "");

        // The _hook switches use their field names as keys. The socket and file hooks are turned
        // off later in BSM mode.
        _hook_serivce_enabled = getBoolean("_hook_serivce_enabled", true);
        _hook_dbsql_enabled = getBoolean("_hook_dbsql_enabled", true);
        _hook_dbconn_enabled = getBoolean("_hook_dbconn_enabled", true);
        _hook_dbopen_enabled = getBoolean("_hook_dbopen_enabled", true);
        _hook_methods_enabled = getBoolean("_hook_methods_enabled", true);
        _hook_socket_enabled = getBoolean("_hook_socket_enabled", true);
        _hook_file_enabled = getBoolean("_hook_file_enabled", true);
        log_rotation_enabled = getBoolean("log_rotation_enabled", true);
        // Read unchecked, with 7 as the default.
        log_keep_days = getInt("log_keep_days", 7);

        thread_dump_enabled = getBoolean("thread_dump_enabled", true);
        // Defaults to 3,600,000 ms, which is one hour.
        thread_dump_interval = getLong("thread_dump_interval", 3600000);
        thread_dump_cpu = getInt("thread_dump_cpu", -1);
        thread_dump_actx = getInt("thread_dump_actx", 300);

        debug_cpu_enabled = getBoolean("debug_cpu_enabled", false);
        debug_cpu_boot_start = getBoolean("debug_cpu_boot_start", false);
        // The current value is the default, so a missing key keeps what an earlier reload set
        // instead of going back to 0.
        debug_cpu_trigger = getInt("debug_cpu_trigger", debug_cpu_trigger);
        debug_cpu_interval = getInt("debug_cpu_interval", 10000);
        // Floor of 1000 ms for the CPU debug interval.
        if (debug_cpu_interval < 1000) {
            debug_cpu_interval = 1000;
        }
        debug_cpu_dump_count = getInt("debug_cpu_dump_count", 10);
        debug_cpu_dump_thread_count = getInt("debug_cpu_dump_thread_count", 5);

        // Integer division rounds down to a multiple of 5000. Examples: 12000 gives 10000; 3000 or
        // any negative value gives 0 or less and falls back to 5000.
        _counter_interval = getInt("_counter_interval", 5000) / 5000 * 5000;
        if (_counter_interval <= 0)
            _counter_interval = 5000;

        encrypt_level = getInt("encrypt_level", 2);
        boot_redefine_size = getInt("boot_redefine_size", 100);
        // Must come after the read of web_static_content_extensions above, because it parses that
        // field.
        setStaticContents();

        counter_netstat_enabled = getBoolean("counter_netstat_enabled", false);
        counter_procfd_enabled = getBoolean("counter_procfd_enabled", false);
        // Read with getInt into a long field. A value above 2,147,483,647 fails to parse and gives
        // the 300,000 default.
        realtime_user_thinktime_max = getInt("realtime_user_thinktime_max", 300000);

        _profile_prepare_sql = getBoolean("_profile_prepare_sql", false);
        profile_dbc_close = getBoolean("profile_dbc_close", false);
        try {
            // The hash is taken over the raw config string and only when the list is non-empty, so
            // reordering the entries changes it.
            profile_position_httpc = getStringSet("profile_position_httpc", "", ",").getArray();
            if (profile_position_httpc.length > 0) {
                _profile_position_httpc_hash = HashUtil.hash(getValue("profile_position_httpc", ""));
            }

            profile_position_sql = getStringSet("profile_position_sql", "", ",").getArray();
            if (profile_position_sql.length > 0) {
                _profile_position_sql_hash = HashUtil.hash(getValue("profile_position_sql", ""));
            }

            profile_position_method = getStringSet("profile_position_method", "", ",").getArray();
            if (profile_position_method.length > 0) {
                _profile_position_method_hash = HashUtil.hash(getValue("profile_position_method", ""));
            }
        } catch (Throwable t) {
        }

        // Defaults to 50 and is read unchecked.
        profile_position_depth = getInt("profile_position_depth", 50);
        detect_deadlock_enabled = getBoolean("detect_deadlock_enabled", false);

        // Defaults to 0 and is read unchecked.
        text_reset = getInt("text_reset", 0);

        plugin_reload_interval = getInt("plugin_reload_interval", 20 * 1000);
        // Floor of 3000 ms. Example: 500 gives 3000.
        if (plugin_reload_interval < 3000) {
            plugin_reload_interval = 3000;
        }

        plugin_access_jarfiles = getBoolean("plugin_access_jarfiles", false);

        auto_oname_enabled = getBoolean("auto_oname_enabled", false);
        // Defaults to "agent", the same as the field initializer.
        auto_oname_prefix = getValue("auto_oname_prefix", "agent");
        // This value is read from the key "auto_oname_ver", not "auto_oname_reset".
        auto_oname_reset = getInt("auto_oname_ver", 0);
        valvadex_name_reset = getInt("valvadex_name_reset", 0);

        hook_future_classes = getValue("hook_future_classes", "");
        // getStringSet trims the tokens and drops empty ones, so the array holds no blanks when
        // replace runs on it.
        hook_future_prefix = getStringSet("hook_future_prefix", "", ",").getArray();
        // The prefixes are converted to slash form, like the ignore classes. The hook turns on if
        // either classes or prefixes are given.
        replace(hook_future_prefix, '.', '/');
        _hook_future = StringUtil.isNotEmpty(hook_future_classes) || hook_future_prefix.length > 0;

        hook_runnable_classes = getValue("hook_runnable_classes", "");
        hook_runnable_prefix = getStringSet("hook_runnable_prefix", "", ",").getArray();
        replace(hook_runnable_prefix, '.', '/');
        _hook_runnable = StringUtil.isNotEmpty(hook_runnable_classes) || hook_runnable_prefix.length > 0;

        error_snap_enabled = getBoolean("error_snap_enabled", true);

        // Recomputed from valvadex.home on each apply, using the same default as the field
        // initializer.
        log_root = getValue("log_root", System.getProperty("valvadex.home", ".") + "/logs");
        log_name = getValue("log_name", "agent");

        async_thread_prefix = getValue("async_thread_prefix", "");
        // Split from the same key as async_thread_prefix above.
        async_thread_prefix_set = getStringSet("async_thread_prefix", "", ",").getArray();
        // "park" is the default ignored method when the key is absent.
        async_thread_ignore_method = getStringSet("async_thread_ignore_method", "park", ",");

        profile_update_count = getBoolean("profile_update_count", false);
        attach_pstmt_enabled = getBoolean("attach_pstmt_enabled", true);
        // Defaults to 5000 and is read unchecked.
        cache_pstmt_size = getInt("cache_pstmt_size", 5000);
        sigar_enabled = getBoolean("sigar_enabled", true);

        _enable_asm_http = getBoolean("_enable_asm_http", true);
        _enable_asm_nonhttp = getBoolean("_enable_asm_nonhttp", true);
        _enable_asm_jdbc = getBoolean("_enable_asm_jdbc", true);
        _enable_asm_method = getBoolean("_enable_asm_method", true);
        _enable_asm_httpc = getBoolean("_enable_asm_httpc", true);
        _enable_asm_etc = getBoolean("_enable_asm_etc", true);
        _enable_asm_async = getBoolean("_enable_asm_async", true);

        _enable_emb_httpc = getBoolean("_enable_emb_httpc", true);
        _enable_emb_tools = getBoolean("_enable_emb_tools", true);

        // The default follows sigar_enabled, so this line must stay after sigar_enabled is read.
        _enable_emb_sigar = getBoolean("_enable_emb_sigar", sigar_enabled);
        _enable_boot_scan = getBoolean("_enable_boot_scan", true);
        _enable_boot_file = getBoolean("_enable_boot_file", true);

        // recursive_max defaults to 1,000,000, and the event interval below defaults to 30,000.
        recursive_max = getInt("recursive_max", 1000000);
        recursive_event_interval = getLong("recursive_event_interval", 30000);

        watchlog_enabled = getBoolean("watchlog_enabled", false);
        watchlog_check_interval = getLong("watchlog_check_interval", 2000);
        // Defaults to 4 when the key is missing. Any value below 1 becomes 1.
        watchlog_read_count = getInt("watchlog_read_count", 4);
        // At least one read per check.
        if (watchlog_read_count < 1)
            watchlog_read_count = 1;
        watchlog_buffer_size = getInt("watchlog_buffer_size", 128 * 1024);

        debug_event_enabled = getBoolean("debug_event_enabled", false);

        gclog_enabled = getBoolean("gclog_enabled", false);
        gclog_check_interval = getLong("gclog_check_interval", 2000);
        // The null default keeps gclog_file null unless the key is set.
        gclog_file = getValue("gclog_file", null);
        gclog_word = getValue("gclog_word", "Full GC");
        // An empty match word turns gclog off even if gclog_enabled is true.
        if (StringUtil.isEmpty(gclog_word)) {
            gclog_enabled = false;
        }

        reject_event_interval = getLong("reject_event_interval", 30000);
        reject_event_enabled = getBoolean("reject_event_enabled", false);

        httpc_event_interval = getLong("httpc_event_interval", 30000);
        httpc_event_enabled = getBoolean("httpc_event_enabled", false);

        heap_event_percent = getInt("heap_event_percent", 90);
        // Read with getInt and widened into the long field.
        heap_event_duration = getInt("heap_event_duration", 30000);
        heap_event_interval = getLong("heap_event_interval", 300000);
        heap_event_enabled = getBoolean("heap_event_enabled", false);
        // The action fields become "" rather than null when their keys are missing.
        heap_event_action = getValue("heap_event_action", "");

        disk_event_percent = getInt("disk_event_percent", 90);
        disk_event_interval = getLong("disk_event_interval", 3600000);
        disk_event_enabled = getBoolean("disk_event_enabled", false);
        disk_event_action = getValue("disk_event_action", "");

        cpu_event_percent = getInt("cpu_event_percent", 90);
        cpu_event_duration = getInt("cpu_event_duration", 10000);
        cpu_event_interval = getLong("cpu_event_interval", 300000);
        cpu_event_enabled = getBoolean("cpu_event_enabled", false);
        cpu_event_action = getValue("cpu_event_action", "");

        dbc_dup_event_enabled = getBoolean("dbc_dup_event_enabled", false);
        dbc_dup_event_fullstack_enabled = getBoolean("dbc_dup_event_fullstack_enabled", false);

        // This value is read from the dotted key "exception.enabled".
        exception_enabled = getBoolean("exception.enabled", false);
        trace_referer_enabled = getBoolean("trace_referer_enabled", false);
        profile_from_stack_enabled = getBoolean("profile_from_stack_enabled", false);
        trace_thread_start_enabled = getBoolean("trace_thread_start_enabled", false);
        // When trace_user_cookie_domain is absent, the key trace_user_domain is used.
        // _has_user_domain reflects the result.
        trace_user_cookie_domain = getValue("trace_user_cookie_domain",
                getValue("trace_user_domain", ""));
        _has_user_domain = StringUtil.isNotEmpty(trace_user_cookie_domain);

        // Rebuilt on each apply, and empty unless the key lists methods.
        dbpool_ignore_method = getStringSet("dbpool_ignore_method", "", ",");

        // This block must stay after the reads above. In BSM mode these features are off whatever
        // the file says.
        if (MODE_BSM) {
            realtime_user_enabled = false;

            _enable_boot_file = false;

            _enable_asm_async = false;
            _enable_emb_tools = false;

            active_stack_enabled = false;
            async_stack_enabled = false;

            _hook_socket_enabled = false;
            _hook_file_enabled = false;
        }

        // Collecting mode 2 is circular, 1 is normal.
        circular_profile_enabled = getBoolean("circular_profile_enabled", false);
        if (circular_profile_enabled) {
            _profile_collecting_mode = 2;
        } else {
            _profile_collecting_mode = 1;
        }

        // A local value that is not stored. It only supplies the default for the endpoint flag.
        boolean trace_malloc_enabled = getBoolean("trace_malloc_enabled", false);

        trace_malloc_endpoint_enabled = getBoolean("trace_malloc_endpoint_enabled", trace_malloc_enabled);
        // Step tracing can only be on when endpoint tracing is on. Endpoint tracing itself
        // defaults to the general trace_malloc_enabled switch.
        trace_malloc_step_enabled = getBoolean("trace_malloc_step_enabled", false) && trace_malloc_endpoint_enabled;

        profile_sql_param_length = getInt("profile_sql_param_length", 40);
        profile_sql_param_encoding = getValue("profile_sql_param_encoding", "");
        _has_sql_param_encoding = StringUtil.isNotEmpty(profile_sql_param_encoding);

        tictoc_enabled = getBoolean("tictoc_enabled", false);
        tictoc_interval = getInt("tictoc_interval", 1000);
        // Floor of 1000 ms for the tictoc interval.
        if (tictoc_interval < 1000) {
            tictoc_interval = 1000;
        }
        tictoc_cpu_enabled = getBoolean("tictoc_cpu_enabled", false);
        tictoc_cpu_percent = getInt("tictoc_cpu_percent", 90);
        // Both silent periods are read with getInt and widened into long fields.
        tictoc_cpu_silent = getInt("tictoc_cpu_silent", 60000);
        tictoc_cpu_action = getValue("tictoc_cpu_action", "");
        tictoc_actx_enabled = getBoolean("tictoc_actx_enabled", false);
        tictoc_actx_count = getInt("tictoc_actx_count", 90);
        tictoc_actx_silent = getInt("tictoc_actx_silent", 60000);
        tictoc_actx_action = getValue("tictoc_actx_action", "");

        // This must run after every hook_* string in the signature has been read in this apply, or
        // the signature reflects the previous reload.
        updateHookSignature();

        // Read from the key "ignore_exceptions", whose name differs from the field and flag names.
        nomatter_exceptions = getStringHashCodeSet("ignore_exceptions", "", ",");
        // The flag stays false when the key is empty, so callers can skip the lookup.
        _enable_nomatter_exceptions = nomatter_exceptions != null && nomatter_exceptions.size() > 0;

        // Defaults to 0 and is read unchecked.
        stacklog_socket_port = getInt("stacklog_socket_port", 0);
        jmx_threadpool_objectname = getValue("jmx_threadpool_objectname", "Catalina:type=Executor,*");
        jmx_threadpool_atter_activecount = getValue("jmx_threadpool_atter_activecount", "activeCount");
        jmx_threadpool_atter_queuesize = getValue("jmx_threadpool_atter_queuesize", "queueSize");

        stat_tx2sql_enabled = getBoolean("stat_tx2sql_enabled", false);
        stat_tx2httpc_enabled = getBoolean("stat_tx2httpc_enabled", false);
        active_stack_prefx_enabled = getBoolean("active_stack_prefx_enabled", false);
        auto_thread_kill_elapsed = getInt("auto_thread_kill_elapsed", 0);
        // Defaults to one hour in milliseconds, matching the field initializer.
        play2_max_active_time = getLong("play2_max_active_time", 1 * 60 * 60 * 1000);
        heapdump_enabled = getBoolean("heapdump_enabled", false);

        // This is set last, so waitForInit returns only after one full apply has finished.
        CONFIG_INITED = true;
    }

    /**
     * Replaces each element in place, so the caller's array is changed.
     */
    private void replace(String[] values, char oldChar, char newChar) {
        // Replaces each element in turn. For example, {"a.b", "c"} becomes {"a/b", "c"}.
        for (int i = 0; i < values.length; i++) {
            values[i] = values[i].replace(oldChar, newChar);
        }
    }

    /**
     * XOR of the String hash codes, so the result does not depend on the order of the terms. Any
     * exception leaves a partial value, because the field is reset to 0 first.
     */
    private void updateHookSignature() {
        try {

            // Reset first so the XOR chain starts from zero on every apply instead of folding into
            // the previous value.
            this.hook_signature = 0;

            this.hook_signature ^= hook_service_patterns.hashCode();
            this.hook_signature ^= hook_httpservlet_classes.hashCode();

            this.hook_signature ^= hook_jdbc_pstmt_classes.hashCode();
            this.hook_signature ^= hook_jdbc_stmt_classes.hashCode();
            this.hook_signature ^= hook_jdbc_rs_classes.hashCode();

            this.hook_signature ^= hook_connection_open_patterns.hashCode();
            this.hook_signature ^= hook_method_patterns.hashCode();
            this.hook_signature ^= hook_jdbc_wrapping_driver_patterns.hashCode();
            this.hook_signature ^= hook_jsp_patterns.hashCode();
            this.hook_signature ^= hook_httpc_patterns.hashCode();
            this.hook_signature ^= hook_trace_helper_start_patterns.hashCode();
            this.hook_signature ^= hook_trace_helper_end_patterns.hashCode();

            this.hook_signature ^= hook_method_supers.hashCode();
            this.hook_signature ^= hook_method_interfaces.hashCode();

            this.hook_signature ^= hook_service_supers.hashCode();
            this.hook_signature ^= hook_service_interfaces.hashCode();

            this.hook_signature ^= hook_custom_open_patterns.hashCode();
            this.hook_signature ^= hook_custom_close_patterns.hashCode();

            this.hook_signature ^= hook_method_stat_patterns.hashCode();
            this.hook_signature ^= hook_method_stat_supers.hashCode();
            this.hook_signature ^= hook_method_stat_interfaces.hashCode();
            this.hook_signature ^= hook_args_patterns.hashCode();
            this.hook_signature ^= hook_return_patterns.hashCode();
            this.hook_signature ^= hook_constructor_patterns.hashCode();
            this.hook_signature ^= hook_trace_helper_patterns.hashCode();
            this.hook_signature ^= hook_future_classes.hashCode();
            // Arrays.hashCode covers the slash-form prefixes in order and gives 0 for a null
            // array.
            this.hook_signature ^= java.util.Arrays.hashCode(hook_future_prefix);
            this.hook_signature ^= hook_runnable_classes.hashCode();
            this.hook_signature ^= java.util.Arrays.hashCode(hook_runnable_prefix);
            this.hook_signature ^= hook_jdbc_cstmt_classes.hashCode();
            this.hook_signature ^= hook_jdbc_con_classes.hashCode();

        } catch (Throwable t) {
        }
    }

    // 값 주입에 의해 init 됐는지 보장
    public void waitForInit() {
        // This spins in 5 ms steps until an apply completes. An interrupt does not end the wait.
        while (!CONFIG_INITED) {
            try {
                Thread.sleep(5L);
            } catch (InterruptedException ie) {
            }
        }
    }

    /**
     * log_ignore_set starts as an empty set and apply replaces it with another non-null set, so
     * contains is always called on a set.
     */
    public boolean isIgnoreLog(String id) {
        return log_ignore_set.contains(id);
    }

    /**
     * Always returns a set, empty on a null value or on error. Tokens are trimmed and empty ones
     * dropped.
     */
    public StringLinkedSet getStringSet(String key, String defaultValue, String deli) {
        // Builds a fresh set on each call, so each apply stores a new object rather than changing
        // the old one.
        StringLinkedSet set = new StringLinkedSet();
        try {
            // getValue trims the raw string, and the loop below trims each token again.
            String[] vv = StringUtil.tokenizer(getValue(key, defaultValue), deli);
            if (vv != null) {
                for (String x : vv) {
                    x = StringUtil.trimToEmpty(x);
                    if (x.length() > 0) {
                        set.put(x);
                    }
                }
            }
        } catch (Throwable t) {
        }
        return set;
    }

    /**
     * A new set is built and then swapped in, so isStaticContents never sees a half-filled set.
     * Entries are trimmed and compared case-sensitively, as written in the config (e.g. "js").
     */
    private void setStaticContents() {
        Set<String> tmp = new HashSet<String>();
        // Uses the char overload of split, unlike the string-delimiter tokenizer used by the set
        // builders.
        String[] s = StringUtil.split(web_static_content_extensions, ',');
        // The s != null test leaves the set empty when split returns null.
        for (int i = 0; s != null && i < s.length; i++) {
            String ss = s[i].trim();
            if (ss.length() > 0) {
                tmp.add(ss);
            }
        }
        static_contents = tmp;
    }

    /**
     * Same as getStringHashSet except that empty tokens are skipped before hashing, instead of
     * filtering on a zero hash.
     */
    private IntSet toHashSet(String key, String def) {
        // Like getStringHashSet, this trims each token and hashes it with HashUtil.hash. A token
        // that throws is skipped, and the remaining tokens are still added.
        IntSet set = new IntSet();
        String[] vv = StringUtil.tokenizer(getValue(key, def), ",");
        if (vv != null) {
            for (String x : vv) {
                try {
                    x = StringUtil.trimToEmpty(x);
                    if (x.length() > 0) {
                        set.put(HashUtil.hash(x));
                    }
                } catch (Exception e) {
                }
            }
        }
        return set;
    }

    public boolean isStaticContents(String content) {
        // Exact, case-sensitive lookup against the trimmed entries, so "JS" or ".js" does not
        // match "js".
        return static_contents.contains(content);
    }

    /**
     * This is a plain startsWith check. With "get,set", both "getName" and "settle" match.
     */
    public boolean isIgnoreMethodPrefix(String name) {
        // Walks the prefixes in config order and stops at the first match. With a prefix count of
        // 0 it returns false at once.
        for (int i = 0; i < _hook_method_ignore_prefix_len; i++) {
            if (name.startsWith(_hook_method_ignore_prefix[i]))
                return true;
        }
        return false;
    }

    public boolean isIgnoreMethodClass(String classname) {
        // Exact lookup in the slash-form set, so "a.b.C" does not match an entry stored as
        // "a/b/C".
        return _hook_method_ignore_classes.hasKey(classname);
    }

    /**
     * All values are trimmed, so "  x " and "x" read the same.
     */
    public String getValue(String key) {
        return StringUtil.trim(property.getProperty(key));
    }

    /**
     * def is passed to Properties.getProperty, so it is used only when the key is absent. A key
     * that is present but empty gives the empty string, not def.
     */
    public String getValue(String key, String def) {
        return StringUtil.trim(property.getProperty(key, def));
    }

    /**
     * Returns the first character of the trimmed value, or def when it is empty.
     */
    public char getChar(String key, char def) {
        // For example, " yes " gives 'y'.
        String s = StringUtil.trim(property.getProperty(key));
        return (s == null || s.length() == 0) ? def : s.charAt(0);
    }

    /**
     * A missing key or a value that fails to parse, such as "5000ms", yields def.
     */
    public int getInt(String key, int def) {
        try {
            // For example, " 42 " is trimmed and parsed to 42, while "4.2" or an empty value fails
            // and returns def.
            String v = getValue(key);
            if (v == null)
                return def;
            return Integer.parseInt(v);
        } catch (Exception e) {
        }
        return def;
    }

    /**
     * Both a parsed value and the default are raised to min. Example: getInt(k, 5, 10) returns 10
     * when the key is missing.
     */
    public int getInt(String key, int def, int min) {
        try {
            // For example, with min 10 the value "3" gives 10 and "25" gives 25.
            String v = getValue(key);
            if (v != null)
                return Math.max(Integer.parseInt(v), min);
        } catch (Exception e) {
        }
        return Math.max(def, min);
    }

    public IntSet getIntSet(String key, String defaultValue, String deli) {
        // Tokens that do not parse are skipped one at a time, so "1,x,3" gives {1, 3}.
        IntSet set = new IntSet();
        String[] vv = StringUtil.tokenizer(getValue(key, defaultValue), deli);
        if (vv != null) {
            for (String x : vv) {
                try {
                    set.put(Integer.parseInt(StringUtil.trimToEmpty(x)));
                } catch (Exception e) {
                }
            }
        }
        return set;
    }

    /**
     * Tokens are trimmed and hashed with HashUtil.hash. A hash of 0 is never stored.
     */
    public IntSet getStringHashSet(String key, String defaultValue, String deli) {
        IntSet set = new IntSet();
        // getValue trims the whole string before tokenizing, and each token is trimmed again
        // before hashing.
        String[] vv = StringUtil.tokenizer(getValue(key, defaultValue), deli);
        if (vv != null) {
            for (String x : vv) {
                try {
                    int xx = HashUtil.hash(StringUtil.trimToEmpty(x));
                    if (xx != 0)
                        set.put(xx);
                } catch (Exception e) {
                }
            }
        }
        return set;
    }

    private IntSet getStringHashCodeSet(String key, String defaultValue, String deli) {
        // Unlike the other set builders, tokens are neither trimmed nor hashed with HashUtil.
        // Membership tests must use String.hashCode of the exact token text.
        IntSet set = new IntSet();
        try {
            String[] vv = StringUtil.tokenizer(getValue(key, defaultValue), deli);
            // A null tokenizer result gives len 0 and an empty set.
            int len = vv == null ? 0 : vv.length;
            for (int i = 0; i < len; i++) {
                // Any spaces left around a token become part of its hash, so " Foo" and "Foo" are
                // stored as different values.
                set.put(vv[i].hashCode());
            }
        } catch (Exception e) {
        }
        return set;
    }

    public long getLong(String key, long def) {
        try {
            // Uses the same parsing rules as getInt but with Long.parseLong, so values beyond the
            // int range are accepted here.
            String v = getValue(key);
            if (v == null)
                return def;
            return Long.parseLong(v);
        } catch (Exception e) {
        }
        return def;
    }

    /**
     * Boolean.parseBoolean accepts only "true" in any case. "yes" or "1" read as false, not as
     * def.
     */
    public boolean getBoolean(String key, boolean def) {
        try {
            // A key that is present with an empty value also reads as false, because only a
            // missing key gives def.
            String v = getValue(key);
            if (v == null)
                return def;
            return Boolean.parseBoolean(v);
        } catch (Exception e) {
        }
        return def;
    }

    public String loadText() {
        // Reads whichever file getPropertyFile currently resolves to, which is the same file
        // reload watches.
        File file = getPropertyFile();
        InputStream fin = null;
        try {
            fin = new FileInputStream(file);
            // Uses the platform default charset. Returns null if the file cannot be read.
            return new String(FileUtil.readAll(fin));

        } catch (Exception e) {

        } finally {
            FileUtil.close(fin);
        }
        return null;
    }

    /**
     * Overwrites the whole file in the platform default charset. The reload loop picks up the
     * change when the file's lastModified differs from the last load.
     */
    public boolean saveText(String text) {
        File file = getPropertyFile();
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(text.getBytes());
            return true;
        } catch (Exception e) {
        } finally {
            FileUtil.close(out);
        }
        return false;
    }

    /**
     * Field names that getKeyValueInfo leaves out. "property" is the raw Properties table.
     */
    private static HashSet<String> ignoreSet = new HashSet<String>();
    static {
        ignoreSet.add("property");
    }

    public MapValue getKeyValueInfo() {
        // A fresh Configure keeps its declared field values and starts no thread, because only
        // getInstance starts one. That makes it the source of defaults.
        StringKeyLinkedMap<Object> defMap = ConfigValueUtil.getConfigValues(new Configure());
        StringKeyLinkedMap<Object> curMap = ConfigValueUtil.getConfigValues(this);
        // The result holds three parallel lists, named key, value and default.
        MapValue m = new MapValue();
        ListValue nameList = m.newList("key");
        ListValue valueList = m.newList("value");
        ListValue defList = m.newList("default");
        // Iterates in the key order of the defaults map, so the listing follows that order.
        StringEnumer enu = defMap.keys();
        while (enu.hasMoreElements()) {
            String key = enu.nextString();
            // The raw Properties table is left out. The three lists stay index-aligned, one entry
            // per key.
            if (ignoreSet.contains(key)) {
                continue;
            }
            nameList.add(key);
            valueList.add(ConfigValueUtil.toValue(curMap.get(key)));
            defList.add(ConfigValueUtil.toValue(defMap.get(key)));
        }
        return m;
    }

    /**
     * The start slot is 0 or 1, depending on the clock at creation.
     */
    private int inx = (int) (System.currentTimeMillis() % 2);

    /**
     * Round robin: each call moves one slot forward. With three hosts and inx 0, calls return
     * hosts[1], hosts[2], then hosts[0]. The modulo keeps the index in range even if a reload
     * shrinks the array.
     */
    public String getValvadexServerHost() {
        // Copies the array reference once, so a reload that swaps valvadex_server_host during the
        // call cannot mix two arrays.
        String[] hosts = valvadex_server_host;
        // Covers a null or empty array with the same fallback host that apply uses.
        if (hosts == null || hosts.length == 0)
            return "127.0.0.1";
        try {
            inx = (inx + 1) % hosts.length;
            return hosts[inx];
        } catch (Exception e) {
        }
        // Reached only if the indexing above throws. hosts[0] is the first host of the copied
        // array.
        return hosts[0];
    }

    /**
     * The value changes when any hook string or prefix array in the signature changes between
     * reloads, barring hash collisions.
     */
    public int getHookSignature() {
        return hook_signature;
    }

    public static void main(String[] args) {
        int i = 6000000;
        System.out.println(i);
    }
}
