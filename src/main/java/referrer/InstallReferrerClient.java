package referrer;

import android.content.Context;
import android.os.RemoteException;

/**
 * Класс для получения данных о происхождении установки
 */
public abstract class InstallReferrerClient {

    /**
     * Holds the context until build. Validation is deferred to build.
     */
    public static final class Builder {

        public final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public InstallReferrerClient build() {

            // A null context is only rejected here, not in the constructor or in newBuilder.
            if (context == null)
                throw new IllegalArgumentException("Please provide a valid Context.");

            return new InstallReferrerClientImpl(context);
        }
    }

    /**
     * Получение {@link Builder}
     */
    public static Builder newBuilder(Context context) {
        // Accepts null. The error surfaces later, when build is called.
        return new Builder(context);
    }

    /**
     * Закрытие соединения с сервисом.
     */
    public abstract void endConnection();

    /**
     * Получение данных о происхождении установки.
     */
    public abstract ReferrerDetails getInstallReferrer() throws RemoteException;

    /**
     * Запуск соединения с сервисом с клиентским обработчиком
     */
    public abstract void startConnection(ReferrerListener client);
}
