/*
 * Robolectric shadows that join MediaController to MediaSession inside one process. When a session
 * sets its callback, Sessao replaces the binder inside the session's token with a dynamic proxy.
 * Any controller built from that token then reaches the session's ISessionCallback stub through
 * Encaminhador. Controle records each controller in the static controles list as it is
 * constructed, and Sessao.setMetadata walks that list to push metadata to controllers on the same
 * token. Both overridden session methods first run the real MediaSession code through
 * SessaoReflector, so the framework's own state still updates.
 */
package com.tortenor.pocketterco;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Binder;
import android.os.Handler;
import android.os.Process;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The host's part of media sessions, which Robolectric leaves out (its session service answers
 * nothing). As the platform's session service does: what a MediaController sends (commands,
 * transport controls, media buttons) reaches the session's ISessionCallback, and the metadata a
 * session sets reaches its controllers. The playback state already travels through
 * MediaSessionCompat's own binder. Use with @Config(shadows = {SessoesDeMidia.Sessao.class,
 * SessoesDeMidia.Controle.class}).
 */
public class SessoesDeMidia {

    /**
     * Weak references let controllers the test drops be collected. Cleared entries are pruned when
     * a new controller is made and skipped when metadata is sent. Being static, the list is shared
     * by every session and controller in the class loader.
     */
    private static final List<WeakReference<Controle>> controles = new ArrayList<>();

    @Implements(MediaSession.class)
    public static class Sessao extends ShadowMediaSession {
        @RealObject private MediaSession sessao;

        /** The session's token leads its controllers to the session's callback. */
        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            // @Direct runs the real setCallback rather than this shadow, so the session holds its
            // callback and handler before the token is altered.
            reflector(SessaoReflector.class, sessao).setCallback(callback, handler);
            MediaSession.Token token = sessao.getSessionToken();
            // Once mBinder is an Encaminhador proxy it is left alone, so calling setCallback again
            // does not wrap it twice.
            if (!(Proxy.getInvocationHandler(ReflectionHelpers.getField(token, "mBinder")) instanceof Encaminhador)) {
                // mCbStub is the session's own ISessionCallback, which the new binder forwards to.
                ReflectionHelpers.setField(token, "mBinder", encaminhador(ReflectionHelpers.getField(sessao, "mCbStub")));
            }
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            // The real setMetadata runs first. Then each controller on this session's token stores
            // the metadata and runs its onMetadataChanged callbacks.
            reflector(SessaoReflector.class, sessao).setMetadata(metadata);
            // The loop walks a copy, so a controller constructed during a callback, which adds to
            // controles, cannot disturb the iteration.
            for (WeakReference<Controle> referencia : new ArrayList<>(controles)) {
                Controle controle = referencia.get();
                // Matching by token equality sends the metadata only to this session's
                // controllers.
                if (controle != null && sessao.getSessionToken().equals(controle.controller.getSessionToken())) {
                    controle.setMetadata(metadata);
                    controle.executeOnMetadataChanged(metadata);
                }
            }
        }
    }

    @Implements(MediaController.class)
    public static class Controle extends ShadowMediaController {
        @RealObject private MediaController controller;

        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            // The superclass constructor shadow runs before the controller is registered, keeping
            // ShadowMediaController's own setup.
            super.__constructor__(context, token);
            // Pruning cleared references here keeps the list from growing with every controller
            // the tests discard.
            controles.removeIf(referencia -> referencia.get() == null);
            controles.add(new WeakReference<>(this));
        }
    }

    private static ISessionController encaminhador(ISessionCallback sessao) {
        // The proxy implements only ISessionController, and every call on it goes to
        // Encaminhador.invoke.
        return (ISessionController) Proxy.newProxyInstance(SessoesDeMidia.class.getClassLoader(),
                new Class<?>[] {ISessionController.class}, new Encaminhador(sessao));
    }

    /** ISessionController.play(pkg) becomes ISessionCallback.onPlay(pkg, pid, uid), and so on. */
    private static class Encaminhador implements InvocationHandler {
        private final ISessionCallback sessao;
        /**
         * A local Binder answers asBinder, giving the proxy an IBinder with no remote side.
         */
        private final Binder binder = new Binder();

        Encaminhador(ISessionCallback sessao) {
            this.sessao = sessao;
        }

        @Override
        public Object invoke(Object proxy, Method metodo, Object[] args) throws Exception {
            String nome = metodo.getName();
            if (nome.equals("asBinder")) return binder;
            // Controller method names map to callback names: sendCommand becomes onCommand, and
            // play becomes onPlay.
            String alvo = nome.startsWith("send") ? "on" + nome.substring(4)
                    : "on" + Character.toUpperCase(nome.charAt(0)) + nome.substring(1);
            // Media buttons need a different target: the callback takes a MEDIA_BUTTON Intent
            // holding the KeyEvent. The arguments therefore become the first argument and that
            // Intent.
            if (nome.equals("sendMediaButton")) {
                alvo = "onMediaButtonFromController";
                args = new Object[] {args[0], new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1])};
            }
            for (Method chamada : ISessionCallback.class.getMethods()) {
                // The callback chosen has the same name and two more parameters than the
                // controller call. A call with no arguments (args null) matches nothing and falls
                // through to the default answer.
                if (args != null && chamada.getName().equals(alvo) && chamada.getParameterCount() == args.length + 2) {
                    // Arguments are spread as: the first argument, this process's pid, its uid,
                    // then the rest in order. For example, play(pkg) becomes onPlay(pkg, pid,
                    // uid), and a call (a, b) becomes (a, pid, uid, b).
                    Object[] argumentos = new Object[args.length + 2];
                    argumentos[0] = args[0];
                    argumentos[1] = Process.myPid();
                    argumentos[2] = Process.myUid();
                    System.arraycopy(args, 1, argumentos, 3, args.length - 1);
                    chamada.invoke(sessao, argumentos);
                    // A forwarded call answers true when the controller method returns boolean,
                    // and null otherwise.
                    return metodo.getReturnType() == boolean.class ? true : null;
                }
            }
            Class<?> tipo = metodo.getReturnType();
            // Calls with no matching callback get a zero of the right primitive type, because
            // returning null from a proxy for a boolean, int or long method fails to unbox. Other
            // return types get null.
            return tipo == boolean.class ? (Object) false : tipo == int.class ? (Object) 0 : tipo == long.class ? (Object) 0L : null;
        }
    }

    @ForType(MediaSession.class)
    interface SessaoReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);

        @Direct
        void setMetadata(MediaMetadata metadata);
    }
}
