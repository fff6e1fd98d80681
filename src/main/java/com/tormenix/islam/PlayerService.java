/*
 * Plays surah recordings in a foreground media service and serves a browse tree to Android Auto.
 * Commands come from start intents sent by the app and the notification buttons, from MediaSession
 * callbacks, and from browse picks (playId, playSearch). All of them lead to playInternal, which
 * drops the old MediaPlayer, picks a local file or a remote URL and prepares it asynchronously.
 * The prepared listener starts playback only if wantPlay is still set, then applies the equalizer,
 * the speed and the metadata. Each state change goes through updateState, which republishes the
 * session state and rewrites notification 1, the id startForeground also uses.
 */
package com.tormenix.islam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.audiofx.Equalizer;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.service.media.MediaBrowserService;

import java.util.ArrayList;
import java.util.List;

// Service de lecture + MediaBrowserService pour Android Auto.
public class PlayerService extends MediaBrowserService {

    /**
     * Set in onCreate and cleared in onDestroy; the static helpers below check it for null, so
     * they return 0 or do nothing when no service instance exists.
     */
    static PlayerService inst;
    /**
     * True only while the player is actually started; the instance field wantPlay holds the wish
     * to play, which can be true while preparation is still running.
     */
    static volatile boolean playing=false;
    static volatile String curTitle="";
    static volatile int curSurah=0; // 0 = rien
    static volatile int curReciter=0;
    // vrai dès qu'une lecture a été lancée (même en pause) : garde la session active
    static volatile boolean active=false;
    // activité UI préférée pour l'intent de la session et de la notification
    static Class<?> uiClass=null;
    // vitesse de lecture persistée — appliquée à chaque lecture et sur le player en cours
    static volatile float speed=1.0f;

    // playlist : file de sourates (index dans l'ordre de lecture)
    static int[] queue=null; static int queueIdx=0; static String queueName="";

    // égaliseur de la session audio du lecteur
    static Equalizer eq;

    // true = la source en cours est un flux distant
    static boolean streaming=false;
    /**
     * Returns 0 until onPrepared has set prepared, and also when the player throws, so callers
     * never get a position from an unprepared player.
     */
    static int position(){ try{ return (inst!=null&&inst.mediaPlayer!=null&&inst.prepared)?inst.mediaPlayer.getCurrentPosition():0; }catch(Exception e){ return 0; } }
    static int duration(){ try{ return (inst!=null&&inst.mediaPlayer!=null&&inst.prepared)?inst.mediaPlayer.getDuration():0; }catch(Exception e){ return 0; } }
    /**
     * Ignored until prepared; after seeking, the state is republished so the session carries the
     * new position.
     */
    static void seek(int ms){ if(inst!=null&&inst.mediaPlayer!=null&&inst.prepared){ inst.mediaPlayer.seekTo(ms); inst.updateState(); } }

    // applique les gains sauvegardés ; recréé à chaque nouveau mediaPlayer
    // (le id de session change). Silencieux si l'égaliseur n'est pas supporté.
    void setupEq(){
        try{
            if(eq!=null){ eq.release(); eq=null; }
            // The old equalizer was released just above because it is bound to the previous
            // player's audio session id.
            eq=new Equalizer(0,mediaPlayer.getAudioSessionId());
            eq.setEnabled(true);
            short[] range=eq.getBandLevelRange();
            for(short b=0;b<eq.getNumberOfBands();b++){
                int g=Data.prefs(this).getInt("eq"+b,0);
                // Each gain stored under "eq"+band is clamped into the band level range; for
                // example, with a range of -1500..1500 a stored 2000 becomes 1500. Any failure
                // leaves eq null, which release() tolerates.
                eq.setBandLevel(b,(short)Math.max(range[0],Math.min(range[1],g)));
            }
        }catch(Exception e){ eq=null; }
    }

    MediaPlayer mediaPlayer;
    MediaSession session;
    AudioManager audioManager;
    NotificationManager notificationManager;
    AudioFocusRequest focusReq;
    /**
     * Becomes true only in onPrepared and false on release or error; every player call that needs
     * a prepared player checks it first.
     */
    boolean prepared=false;
    /**
     * Read in onPrepared: pause() clears it, so a pause during buffering stops the later start,
     * and a refused audio focus leaves the track prepared but silent.
     */
    boolean wantPlay=false;
    Handler handler=new Handler(Looper.getMainLooper());
    /**
     * Cached by appIcon; it stays 0 while the resource is unresolved, so the lookup repeats until
     * it finds one.
     */
    int iconId=0;

    // minuteur de sommeil : à l'expiration, la lecture s'arrête
    final Runnable sleepR=new Runnable(){public void run(){ try{ stopAll(); }catch(Exception e){} }};

    @Override public void onCreate(){
        super.onCreate();
        try{
            // inst is set before anything else, so the static position, duration, seek and
            // setSpeed helpers can reach this instance.
            inst=this;
            Data.init(this);
            audioManager=(AudioManager)getSystemService(AUDIO_SERVICE);
            notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            // The "play" channel must exist on API 26+ before updateState or startFg posts a
            // notification on it.
            if(Build.VERSION.SDK_INT>=26)notificationManager.createNotificationChannel(new NotificationChannel("play","Playback",NotificationManager.IMPORTANCE_LOW));
            session=new MediaSession(this,"islam");
            session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS|MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            session.setCallback(new MediaSession.Callback(){
                @Override public void onPlay(){ resume(); }
                @Override public void onPause(){ pause(); }
                @Override public void onStop(){ stopAll(); }
                @Override public void onSkipToNext(){ step(1); }
                @Override public void onSkipToPrevious(){ step(-1); }
                // Seeks only once prepared; the long position is narrowed to int milliseconds.
                @Override public void onSeekTo(long pos){ if(mediaPlayer!=null&&prepared){mediaPlayer.seekTo((int)pos);updateState();} }
                @Override public void onPlayFromMediaId(String id,Bundle e){ playId(id); }
                @Override public void onPlayFromSearch(String query,Bundle e){ playSearch(query); }
            });
            // Publishing the token lets browser clients such as Android Auto connect to this
            // session.
            setSessionToken(session.getSessionToken());
            // appui sur la carte lecture -> ouvre l'appli (activité UI si set, sinon TvActivity)
            try{ session.setSessionActivity(PendingIntent.getActivity(this,0,new Intent(this,uiClass!=null?uiClass:TvActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT)); }catch(Exception e){}
            try{ session.setPlaybackToLocal(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()); }catch(Exception e){}
            // Starts from the saved reciter so that resume and search have one before any explicit
            // play.
            curReciter=Data.reciter(this);
            try{ speed=Data.prefs(this).getFloat("speed",1.0f); }catch(Exception e){}
            // curSurah is still 0 here, so this publishes STATE_NONE and posts no notification.
            updateState();
        }catch(Exception e){}
    }

    @Override public int onStartCommand(Intent intent,int f,int sid){
        String act=intent==null?null:intent.getAction();
        // Foreground is entered before any dispatch, because a service started in the foreground
        // must call startForeground promptly; the check after the dispatch removes it again if
        // nothing is loaded.
        startFg();
        // PLAY reads extras "r" and "s", falling back to the saved reciter and surah 1. A null
        // action, as sent by startService in playInternal, matches no branch. SLEEP replaces any
        // pending timer; min 0 only cancels it, and min=15 schedules stopAll after 900000 ms.
        if("PLAY".equals(act)){curReciter=intent.getIntExtra("r",Data.reciter(this));play(curReciter,intent.getIntExtra("s",1));}
        else if("PLAYLIST".equals(act)){int r=intent.getIntExtra("r",Data.reciter(this));String nm=intent.getStringExtra("name");playQueue(r,nm,Data.plGet(this,nm),intent.getIntExtra("idx",0));}
        else if("TOGGLE".equals(act)){if(playing)pause();else resume();}
        else if("NEXT".equals(act))step(1);
        else if("PREV".equals(act))step(-1);
        else if("QUIT".equals(act))stopAll();
        else if("SLEEP".equals(act)){int m=intent.getIntExtra("min",0);handler.removeCallbacks(sleepR);if(m>0)handler.postDelayed(sleepR,m*60000L);}
        // Passing true also removes the notification, so a command that left nothing loaded shows
        // no stale player card.
        if(curSurah==0&&!playing)stopForeground(true); // rien à jouer : pas de notification fantôme
        return START_NOT_STICKY;
    }

    /**
     * The player and equalizer are released before the session, and the static flags are reset so
     * static readers see a stopped service.
     */
    @Override public void onDestroy(){ release(); abandonFocus(); inst=null; session.release(); active=false; playing=false; super.onDestroy(); }

    int appIcon(){ if(iconId==0)iconId=getResources().getIdentifier("ic_launcher","mipmap",getPackageName()); return iconId; }

    // ---- Android Auto : MediaBrowserService ----
    @Override public BrowserRoot onGetRoot(String clientPackage,int clientUid,Bundle rootHints){ try{autoDiag(clientPackage,-1);}catch(Exception e){} return new BrowserRoot("root",null); }

    /**
     * A duration is put in the description extras only when it is positive; 0 means unknown and is
     * left out.
     */
    MediaBrowser.MediaItem item(String id,String title,String sub,boolean browsable,long dur){
        MediaDescription.Builder dbb=new MediaDescription.Builder().setMediaId(id).setTitle(title).setSubtitle(sub);
        // durée connue -> dans les extras du descriptor
        if(dur>0){Bundle eb=new Bundle();eb.putLong(MediaMetadata.METADATA_KEY_DURATION,dur);dbb.setExtras(eb);}
        // Browsable items open child lists through onLoadChildren; playable ones come back through
        // onPlayFromMediaId to playId.
        return new MediaBrowser.MediaItem(dbb.build(),browsable?MediaBrowser.MediaItem.FLAG_BROWSABLE:MediaBrowser.MediaItem.FLAG_PLAYABLE);
    }
    // durée connue en cache : 0 sinon
    long cachedDuration(int r,int s){ try{return Data.prefs(this).getInt("dur_"+r+"_"+s,0);}catch(Exception e){return 0;} }
    /**
     * Out-of-range numbers or a missing name fall back to the number as text, e.g. 0 gives "0".
     */
    String surahTitle(int s){ return (s>=1&&s<=114&&Data.AR[s]!=null)?Data.AR[s]:(""+s); }
    // sous-titre : numéro + récitateur, ✓ si la sourate est téléchargée
    String surahSub(int reciter,int surah){ String s=surah+" · "+Data.rn(this,reciter); if(Data.has(this,reciter,surah))s+=" ✓"; return s; }
    /**
     * This id is the one playId later parses back with MediaIds.surahOf.
     */
    MediaBrowser.MediaItem surahItem(int reciter,int surah){ return item(MediaIds.surah(reciter,surah),surahTitle(surah),surahSub(reciter,surah),false,cachedDuration(reciter,surah)); }

    // arborescence : racine (récentes, téléchargées, playlists, récitateurs) -> groupes -> sourates
    @Override public void onLoadChildren(String parentId,Result<List<MediaBrowser.MediaItem>> result){
        // A thrown exception keeps whatever was already gathered, and sendResult still runs at the
        // end, so the client always gets a reply.
        List<MediaBrowser.MediaItem> items=new ArrayList<>();
        try{
            Data.init(this); if(parentId==null)parentId="root";
            if(parentId.equals("root")){
                items.add(item("recent",Tr.t(this,"autoRecent"),"",true,0)); // écoutes récentes
                items.add(item("dl",Tr.t(this,"dlFolder"),"",true,0));
                items.add(item("pls",Tr.t(this,"playlists"),"",true,0));
                // One browsable node per reciter index, opened later through the "r:" branch.
                for(int r=0;r<Data.RN.length;r++)items.add(item(MediaIds.reciter(r),Data.rn(this,r),Tr.t(this,"quran"),true,0));
                // Reports the root item count once, as autoDiag notifies only the first time per
                // flag.
                autoDiag(null,items.size());
            }else if(parentId.equals("recent")){
                // dernière sourate écoutée puis sourates téléchargées du récitateur courant ;
                // à défaut, les premières sourates disponibles
                int r=Data.reciter(this); int last=Data.prefs(this).getInt("last_s",0); int n=0;
                // The last surah heard comes first, if it is valid and available for the current
                // reciter.
                if(last>=1&&last<=114&&Data.avail(r,last)){items.add(surahItem(r,last));}
                // Then up to 12 downloaded surahs other than the last one; with last=2, surah 2
                // leads and the others follow in number order.
                for(int s=1;s<=114&&n<12;s++)if(s!=last&&Data.avail(r,s)&&Data.has(this,r,s)){items.add(surahItem(r,s));n++;}
                // If nothing qualified, the list falls back to the first 12 available surahs,
                // downloaded or not.
                if(items.isEmpty())for(int s=1;s<=114&&items.size()<12;s++)if(Data.avail(r,s))items.add(surahItem(r,s));
            }else if(parentId.equals("pls")){
                // The subtitle is the playlist length followed by the translated word for surahs.
                for(String pn:Data.plNames(this))items.add(item(MediaIds.playlist(pn),pn,Data.plGet(this,pn).length+" "+Tr.t(this,"surahs"),true,0));
            }else if(parentId.startsWith("pl:")){
                String pname=parentId.substring(3); int[] pl=Data.plGet(this,pname);
                // Entries use the current reciter, and their ids hold the playlist name and
                // position rather than the surah, so a tap restarts the queue at that position via
                // playId.
                for(int p=0;p<pl.length;p++)items.add(item(MediaIds.playlistItem(pname,p),surahTitle(pl[p]),surahSub(Data.reciter(this),pl[p]),false,cachedDuration(Data.reciter(this),pl[p])));
            }else if(parentId.equals("dl")){
                // Scans every reciter against all 114 surahs and keeps only those that are both
                // downloaded and available.
                for(int r=0;r<Data.RN.length;r++)for(int s=1;s<=114;s++)if(Data.has(this,r,s)&&Data.avail(r,s))items.add(surahItem(r,s));
            }else if(parentId.startsWith("r:")){
                // catalogue du récitateur par groupes (1-40, 41-80, 81-114)
                int ri=MediaIds.reciterOf(parentId);
                // An out-of-range reciter index returns an empty list early, before the common
                // sendResult.
                if(ri<0||ri>=Data.RN.length){result.sendResult(items);return;}
                // A negative group means the id names only the reciter, so its three group nodes
                // are listed instead of surahs.
                int g=MediaIds.groupOf(parentId);
                if(g<0){
                    items.add(item(MediaIds.group(ri,0),Tr.t(this,"surahs")+" 1 - 40",Data.rn(this,ri),true,0));
                    items.add(item(MediaIds.group(ri,1),Tr.t(this,"surahs")+" 41 - 80",Data.rn(this,ri),true,0));
                    items.add(item(MediaIds.group(ri,2),Tr.t(this,"surahs")+" 81 - 114",Data.rn(this,ri),true,0));
                }else{
                    // g=0 gives 1..40 and g=1 gives 41..80; any other group falls to 81..114.
                    int lo=g==0?1:(g==1?41:81),hi=g==0?40:(g==1?80:114);
                    for(int s=lo;s<=hi;s++)if(Data.avail(ri,s))items.add(surahItem(ri,s));
                }
            }
        }catch(Exception e){}
        result.sendResult(items);
    }

    void playId(String id){
        try{
            // Playlist ids are checked first; a negative index is clamped to 0, and the playlist
            // plays with the saved reciter.
            String pn=MediaIds.playlistOf(id);
            if(pn!=null){int idx=MediaIds.playlistIndexOf(id);curReciter=Data.reciter(this);playQueue(curReciter,pn,Data.plGet(this,pn),Math.max(0,idx));return;}
            int[] ris=MediaIds.surahOf(id);
            // The chosen reciter is saved as the default, through setReciterPicked on TV and
            // setReciter elsewhere.
            if(ris!=null){curReciter=ris[0];if(Data.isTv(this))Data.setReciterPicked(this,curReciter);else Data.setReciter(this,curReciter);play(curReciter,ris[1]);}
        }catch(Exception e){}
    }

    /**
     * Strips one character range and the tatweel, folds several Arabic letter variants to single
     * forms, lowercases and turns hyphens into spaces, so names can be compared loosely.
     */
    static String norm(String x){ return x.replaceAll("[\\u064B-\\u065F\\u0670\\u0640]","").replace("ٱ","ا").replace("أ","ا").replace("إ","ا").replace("ة","ه").replace("ى","ي").toLowerCase().replace("-"," ").trim(); }
    void playSearch(String query){
        Data.init(this);
        // An empty query resumes the current surah, or surah 1 if none is loaded.
        if(query==null||query.trim().isEmpty()){play(Data.reciter(this),curSurah!=0?curSurah:1);return;}
        String q=norm(query); int r=Data.reciter(this);
        // A reciter is chosen when the query contains the last word of its normalized name; later
        // matches override earlier ones.
        for(int i=0;i<Data.RN.length;i++){String rn=norm(Data.RN[i]);String last=rn.split(" ")[Math.max(0,rn.split(" ").length-1)];if(q.contains(last))r=i;}
        int best=0,bestLen=0; String w=" "+q.replace("ال","")+" ";
        for(int s=1;s<=114;s++){
            // Of the surahs whose Arabic name, without the article, or whose English name with
            // hyphens and apostrophes removed stands as whole words in the query (the article
            // dropped from it too, so ص inside بصوت or يس inside السديس does not), the longest name
            // wins; on a tie the lower number stays.
            for(String n:new String[]{norm(Data.AR[s]).replace("ال",""),norm(Data.EN[s]).replace("-"," ").replace("'","")})
                if(w.contains(" "+n+" ")&&n.length()>bestLen){best=s;bestLen=n.length();}
        }
        if(best>0){curReciter=r;play(r,best);return;}
        // No surah matched, so the current surah, or surah 1, plays with whichever reciter was
        // found.
        play(r,curSurah!=0?curSurah:1);
    }

    /**
     * Clearing the queue makes step() walk surah numbers instead of the playlist.
     */
    void play(int r,int s){ queue=null; playInternal(r,s); }

    // playlist : lance la file à partir de startIdx
    void playQueue(int r,String name,int[] plQueue,int startIdx){ if(plQueue.length==0||startIdx<0||startIdx>=plQueue.length)return; curReciter=r; queue=plQueue; queueIdx=startIdx; queueName=name; playInternal(r,plQueue[startIdx]); }

    void playInternal(int r,int s){
        // An invalid or unavailable surah only pauses, and curSurah keeps its old value.
        if(s<1||s>114||!Data.avail(r,s)){pause();return;} // sourate invalide ou indisponible
        curReciter=r; curSurah=s;
        try{startService(new Intent(this,PlayerService.class));}catch(Exception e){}
        // startService queues a start with no action; startFg runs now because that start is not
        // handled yet.
        startFg(); // passe en foreground tout de suite (startService pas encore traité)
        // The old player is released before a new one is built; active marks that a track was
        // started, which keeps the session active.
        release(); prepared=false; wantPlay=true; active=true;
        Data.ensureTimings(this,r,s);
        curTitle=Data.name(this,s)+" - "+Data.rn(this,r);
        // A refused focus still prepares the track, but wantPlay false keeps onPrepared from
        // starting it.
        if(!focus())wantPlay=false; // prepareAsync part quand même
        try{
            mediaPlayer=new MediaPlayer();
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            mediaPlayer.setWakeMode(this,PowerManager.PARTIAL_WAKE_LOCK);
            // Data.has decides both the flag and the source: a local file path when true, a remote
            // URL from Data.url otherwise.
            streaming=!Data.has(this,r,s); // flux si pas téléchargé
            mediaPlayer.setDataSource(Data.has(this,r,s)?Data.file(this,r,s).getPath():Data.url(r,s));
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
                public void onPrepared(MediaPlayer mp){
                    prepared=true;
                    // The equalizer needs the new player's audio session id, so it is attached
                    // here before start.
                    setupEq(); // égaliseur de la nouvelle session audio, avant le start
                    if(wantPlay){mp.start();playing=true;}
                    // Speed is set after start, only when the track starts and the speed is not 1.0
                    // (a new speed would start a paused player); resume sets it otherwise.
                    if(wantPlay&&speed!=1.0f)try{mp.setPlaybackParams(new PlaybackParams().setSpeed(speed));}catch(Exception e){}
                    // The real duration is cached under "dur_"+reciter+"_"+surah and read later by
                    // cachedDuration for browse items and metadata.
                    updateState();updateMeta();
                    // durée réelle en cache + dernière sourate écoutée
                    try{Data.prefs(PlayerService.this).edit().putInt("dur_"+curReciter+"_"+curSurah,mp.getDuration()).putInt("last_s",curSurah).apply();}catch(Exception e){}
                }});
            // When a track ends, the next one in the queue or by number plays.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){public void onCompletion(MediaPlayer mp){step(1);}});
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener and skip ahead; the failed player is dropped, so a resume
            // prepares the track again.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){public boolean onError(MediaPlayer mp,int w,int e){playing=false;prepared=false;wantPlay=false;release();updateState(PlaybackState.STATE_ERROR);return true;}});
            mediaPlayer.prepareAsync();
        }catch(Exception e){playing=false;updateState(PlaybackState.STATE_ERROR);return;}
        // BUFFERING is published at once, with metadata, until onPrepared replaces it.
        updateState(PlaybackState.STATE_BUFFERING);updateMeta();
    }

    /**
     * With nothing loaded, next and previous do nothing.
     */
    void step(int d){
        if(curSurah==0)return;
        if(queue!=null){ // playlist : suit la file (pause si avant le début / fin)
            // Queue example: queueIdx=2, d=1, length 4 and queue[3] unavailable, so i goes to 4,
            // past the end, and playback pauses.
            int i=queueIdx+d;
            while(i>=0&&i<queue.length&&!Data.avail(curReciter,queue[i]))i+=d; // saute les sourates indisponibles
            if(i<0||i>=queue.length){pause();return;}
            queueIdx=i; playInternal(curReciter,queue[i]); return; }
        // Without a queue, unavailable numbers are skipped in direction d; stepping past 1 or 114
        // pauses instead of wrapping.
        int n=curSurah+d; while(n>=1&&n<=114&&!Data.avail(curReciter,n))n+=d; // saute les sourates indisponibles
        if(n<1||n>114){pause();return;}
        playInternal(curReciter,n);
    }
    /**
     * With no player, it restarts the current surah with its reciter (one that failed), or surah 1
     * with the saved reciter; if prepare is still running it only sets wantPlay for onPrepared.
     * The speed, which setSpeed leaves to a paused player, is set after start.
     */
    void resume(){ if(mediaPlayer==null){ play(curSurah!=0?curReciter:Data.reciter(this),curSurah!=0?curSurah:1); return; } if(!focus())return; wantPlay=true; if(prepared){mediaPlayer.start();try{mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));}catch(Exception e){}playing=true;updateState();} }
    /**
     * Clearing wantPlay first also covers a player that is still preparing.
     */
    void pause(){ wantPlay=false; if(mediaPlayer!=null&&prepared&&mediaPlayer.isPlaying())mediaPlayer.pause(); playing=false; updateState(); }

    // vitesse persistée + appliquée au player en cours
    static void setSpeed(Context ctx,float s){
        // The speed is stored and saved; it reaches the current player at once only while that
        // player is running, otherwise it is applied when a track starts, in onPrepared or resume.
        speed=s;
        try{Data.prefs(ctx).edit().putFloat("speed",s).apply();}catch(Exception e){}
        if(inst!=null&&inst.mediaPlayer!=null)try{if(inst.mediaPlayer.isPlaying())inst.mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(s));}catch(Exception e){}
    }

    void stopAll(){
        // curSurah=0 makes updateState publish STOPPED without reposting the notification, which
        // stopForeground then removes.
        release(); curSurah=0; playing=false; active=false; curTitle="";
        abandonFocus();
        updateState(PlaybackState.STATE_STOPPED);
        stopForeground(true); stopSelf();
    }
    /**
     * Also resets prepared, so the static helpers return 0 until the next onPrepared.
     */
    void release(){ if(eq!=null){try{eq.release();}catch(Exception e){}eq=null;} if(mediaPlayer!=null){try{mediaPlayer.release();}catch(Exception e){}mediaPlayer=null;} prepared=false; }

    boolean focus(){
        if(Build.VERSION.SDK_INT>=26){
            focusReq=new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()).setOnAudioFocusChangeListener(focusListener).build();
            // On API 26+ the request object is kept in focusReq; both branches report only whether
            // the focus was granted.
            return audioManager.requestAudioFocus(focusReq)==AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }else return audioManager.requestAudioFocus(focusListener,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN)==AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }
    /**
     * Gives back what focus() asked for: the kept request on API 26+, else the listener. On quit
     * and destroy; the next play asks again.
     */
    void abandonFocus(){ if(focusReq!=null)audioManager.abandonAudioFocusRequest(focusReq);else audioManager.abandonAudioFocus(focusListener); }
    /**
     * Full or transient loss pauses; a loss that allows ducking lowers volume to 30%, and
     * regaining focus restores full volume.
     */
    AudioManager.OnAudioFocusChangeListener focusListener=new AudioManager.OnAudioFocusChangeListener(){public void onAudioFocusChange(int c){if(c==AudioManager.AUDIOFOCUS_LOSS||c==AudioManager.AUDIOFOCUS_LOSS_TRANSIENT){pause();}else if(c==AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK){if(mediaPlayer!=null)mediaPlayer.setVolume(0.3f,0.3f);}else if(c==AudioManager.AUDIOFOCUS_GAIN){if(mediaPlayer!=null)mediaPlayer.setVolume(1f,1f);}}};

    /**
     * English name, falling back to the number as text like surahTitle.
     */
    String enName(int s){ try{return(s>=1&&s<=114&&Data.EN[s]!=null)?Data.EN[s]:(""+s);}catch(Exception e){return""+s;} }

    // ---- diagnostic connexion Android Auto (notif canal auto) ----
    // une seule notification par type (connexion / envoi des éléments), drapeau persistant
    void autoDiag(String from,int n){
        try{
            if(Build.VERSION.SDK_INT>=26)notificationManager.createNotificationChannel(new NotificationChannel("auto","Android Auto",NotificationManager.IMPORTANCE_MIN));
            SharedPreferences sp=Data.prefs(this);
            String flag,txt;
            // A negative n marks a connection from onGetRoot; otherwise n is the root item count.
            if(n<0){flag="auto_diag_33";txt="Connecté ✓ ("+from+")";}
            else{flag="auto_diag_n33";txt=n+" éléments envoyés à la voiture";}
            // Each kind is shown once: the flag is saved before posting, so later calls return
            // here.
            if(sp.getBoolean(flag,false))return;
            sp.edit().putBoolean(flag,true).apply();
            Notification.Builder b=Build.VERSION.SDK_INT>=26?new Notification.Builder(this,"auto"):new Notification.Builder(this);
            b.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle("Android Auto").setContentText(txt).setOngoing(false);
            // Fixed id 9 on the "auto" channel keeps it apart from the playback notification, id
            // 1.
            notificationManager.notify(9,b.build());
        }catch(Exception e){}
    }

    // ---- métadonnées de la sourate en cours pour la MediaSession ----
    void updateMeta(){
        // With nothing loaded the existing metadata is left untouched.
        if(curSurah==0)return; // rien en lecture/pause : pas de metadata fantôme
        String title=surahTitle(curSurah), reciter=Data.rn(this,curReciter);
        MediaMetadata.Builder meta=new MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE,title)
            .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE,title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST,reciter)
            .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE,enName(curSurah)+" · "+reciter)
            .putString(MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION,String.valueOf(curSurah))
            .putString(MediaMetadata.METADATA_KEY_ALBUM,Tr.t(this,"quran"))
            // id d'item pour la barre de lecture Android Auto
            .putString(MediaMetadata.METADATA_KEY_MEDIA_ID,MediaIds.surah(curReciter,curSurah));
        long dur=0; try{dur=(mediaPlayer!=null&&prepared)?mediaPlayer.getDuration():0;}catch(Exception e){}
        // Before the first prepare the duration comes from the cache; if none is cached it is left
        // out.
        if(dur<=0)dur=cachedDuration(curReciter,curSurah); // 1re lecture, avant le prepare
        if(dur>0)meta.putLong(MediaMetadata.METADATA_KEY_DURATION,dur);
        session.setMetadata(meta.build());
    }

    /**
     * Not playing with a surah loaded maps to PAUSED; curSurah 0 maps to NONE.
     */
    void updateState(){ updateState(playing?PlaybackState.STATE_PLAYING:(curSurah==0?PlaybackState.STATE_NONE:PlaybackState.STATE_PAUSED)); }
    void updateState(int state){
        // Position is read only from a prepared player, so BUFFERING and ERROR states carry
        // position 0.
        long pos=0; try{pos=(mediaPlayer!=null&&prepared)?mediaPlayer.getCurrentPosition():0;}catch(Exception e){}
        PlaybackState.Builder sb=new PlaybackState.Builder().setActions(PlaybackState.ACTION_PLAY|PlaybackState.ACTION_PAUSE|PlaybackState.ACTION_PLAY_PAUSE|PlaybackState.ACTION_SKIP_TO_NEXT|PlaybackState.ACTION_SKIP_TO_PREVIOUS|PlaybackState.ACTION_SEEK_TO|PlaybackState.ACTION_STOP|PlaybackState.ACTION_PLAY_FROM_MEDIA_ID|PlaybackState.ACTION_PLAY_FROM_SEARCH)
            .setState(state,pos,state==PlaybackState.STATE_PLAYING?1f:0f);
        if(state==PlaybackState.STATE_ERROR)sb.setErrorMessage(Tr.t(this,"errPlay"));
        session.setPlaybackState(sb.build());
        // active tant qu'une lecture tourne OU qu'une pause est mémorisée (curSurah>0)
        session.setActive(curSurah!=0||active);
        // Reposting id 1 replaces the foreground notification in place with the current title and
        // toggle icon.
        if(curSurah!=0)notificationManager.notify(1,buildNotif()); // prev / lecture-pause / suivant + stop ; pas si arrêt total
    }

    PendingIntent servicePendingIntent(String action){
        // Each action gets its own request code from its hash, so the four buttons do not share
        // one PendingIntent.
        return PendingIntent.getService(this,action.hashCode(),new Intent(this,PlayerService.class).setAction(action),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // notification de lecture : prev / lecture-pause / suivant + stop
    Notification buildNotif(){
        // Built on the "play" channel created in onCreate; with curSurah 0 it falls back to a
        // generic title and empty text.
        Notification.Builder b=Build.VERSION.SDK_INT>=26?new Notification.Builder(this,"play"):new Notification.Builder(this);
        b.setSmallIcon(android.R.drawable.ic_media_play)
         .setContentTitle(curSurah==0?"islam":Data.name(this,curSurah))
         .setContentText(curSurah==0?"":Data.rn(this,curReciter))
         .setOngoing(playing).setVisibility(Notification.VISIBILITY_PUBLIC) // visible sur l'écran verrouillé
         // appui sur la notif -> ouvre l'appli (activité UI si set, sinon TvActivity)
         .setContentIntent(PendingIntent.getActivity(this,0,new Intent(this,uiClass!=null?uiClass:TvActivity.class),PendingIntent.FLAG_IMMUTABLE));
        b.addAction(new Notification.Action.Builder(Icon.createWithResource(this,android.R.drawable.ic_media_previous),"prev",servicePendingIntent("PREV")).build());
        b.addAction(new Notification.Action.Builder(Icon.createWithResource(this,playing?android.R.drawable.ic_media_pause:android.R.drawable.ic_media_play),"toggle",servicePendingIntent("TOGGLE")).build());
        b.addAction(new Notification.Action.Builder(Icon.createWithResource(this,android.R.drawable.ic_media_next),"next",servicePendingIntent("NEXT")).build());
        b.addAction(new Notification.Action.Builder(Icon.createWithResource(this,android.R.drawable.ic_menu_close_clear_cancel),"quit",servicePendingIntent("QUIT")).build());
        // Indices 0, 1 and 2 are prev, toggle and next, so quit shows only in the expanded view.
        b.setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0,1,2)); // prev / toggle / next compacts
        return b.build();
    }

    /**
     * On API 29+ the media playback service type is passed to startForeground; both branches post
     * id 1, the id updateState reuses.
     */
    void startFg(){ Notification n=buildNotif(); if(Build.VERSION.SDK_INT>=29)startForeground(1,n,ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK); else startForeground(1,n); }
}
